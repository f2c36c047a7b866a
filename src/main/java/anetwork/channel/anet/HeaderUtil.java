package anetwork.channel.anet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Header conversions.
 */
public class HeaderUtil {

    /**
     * The headers as name to value; a later header of the same name wins. Null gives an empty map.
     */
    public static Map<String, String> toMap(List<Header> headers) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (headers != null) {
            for (Header header : headers) {
                if (header != null) {
                    map.put(header.getName(), header.getValue());
                }
            }
        }
        return map;
    }
}
