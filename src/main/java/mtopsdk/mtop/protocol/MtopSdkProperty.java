package mtopsdk.mtop.protocol;

/**
 * A request parameter with a fixed name and value: the protocol's own parameters and the sdk
 * properties.
 */
public class MtopSdkProperty implements ParamReader {
    private final String key;
    private final String value;

    public MtopSdkProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
