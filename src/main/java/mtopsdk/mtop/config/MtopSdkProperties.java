package mtopsdk.mtop.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties the app sets for the sdk as Java system properties named "mtopsdk.&lt;name&gt;"; the
 * request converter sends each as request parameter &lt;name&gt;.
 */
public class MtopSdkProperties {

    public static Map<String, String> getMtopSdkProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("mtopsdk.")) {
                properties.put(name, System.getProperty(name));
            }
        }
        return properties;
    }
}
