package mtopsdk.mtop.config;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sdk's switches and per-API settings at run time: the API sets and API configs that
 * SwitchConfigManager fills from the switch config group, and the global switches the request
 * converter reads. Keys are API name and version joined in lower case (MtopRequest.getKey()).
 */
public class ApiConfigRegistry {
    private static final ApiConfigRegistry instance = new ApiConfigRegistry();

    private final Set<String> securityApiSets = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> validateRespSignApiSets = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, ApiConfig> apiConfigs = new ConcurrentHashMap<String, ApiConfig>();

    private ApiConfigRegistry() {
    }

    public static ApiConfigRegistry getInstance() {
        return instance;
    }

    /**
     * APIs whose parameters the security component protects.
     */
    public Set<String> getSecurityApiSets() {
        return securityApiSets;
    }

    /**
     * APIs whose answers must carry a valid signature.
     */
    public Set<String> getValidateRespSignApiSets() {
        return validateRespSignApiSets;
    }

    public void setApiConfig(String apiKey, ApiConfig apiConfig) {
        if (apiKey != null && apiConfig != null) {
            apiConfigs.put(apiKey, apiConfig);
        }
    }

    /**
     * Whether the "mtopsdk.*" system properties go along with each request; on.
     */
    public boolean isMtopsdkPropertySwitchOpen() {
        return true;
    }

    /**
     * The body size from which POST bodies are gzipped; 0 or less means the converter's default.
     */
    public int getGlobalGzipThresholdSwitch() {
        return 0;
    }

    /**
     * Whether requests may be routed to the user's unit; on (it takes effect only once a unit is
     * set in MtopConfig).
     */
    public boolean isGlobalUnitSwitchOpen() {
        return true;
    }

    /**
     * Whether the API's requests need the SSL callback although they go out over plain http; no
     * API here does.
     */
    public boolean isSpdyUseSsl(String apiKey) {
        return false;
    }
}
