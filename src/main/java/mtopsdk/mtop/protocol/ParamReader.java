package mtopsdk.mtop.protocol;

/**
 * One request parameter.
 */
public interface ParamReader {
    String getKey();

    String getValue();
}
