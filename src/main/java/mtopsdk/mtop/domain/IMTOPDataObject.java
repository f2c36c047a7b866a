package mtopsdk.mtop.domain;

import java.io.Serializable;

/**
 * Marks an object that maps onto an mtop request or response. An input object names its API in
 * static fields API_NAME and VERSION (NEED_ECODE, NEED_SESSION optional); its other fields are the
 * request's data (see MtopConvert).
 */
public interface IMTOPDataObject extends Serializable {
}
