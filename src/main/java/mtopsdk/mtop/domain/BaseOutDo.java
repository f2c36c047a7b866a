package mtopsdk.mtop.domain;

/**
 * An API's reply as a bean: MtopConvert fills a subclass from the gateway's JSON, whose "data"
 * member lands in the subclass's data field.
 */
public abstract class BaseOutDo implements IMTOPDataObject {

    public abstract Object getData();
}
