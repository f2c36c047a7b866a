package mtopsdk.mtop.config;

/**
 * Settings of one API as the switch config hands them out; kept as JSON in the ConfigStore.
 */
public class ApiConfig {
    public String apiName;
    public String apiVersion;
    public String configVersion;

    @Override
    public String toString() {
        return "ApiConfig[" + apiName + ", " + apiVersion + ", configVersion=" + configVersion + "]";
    }
}
