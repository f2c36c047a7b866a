package anetwork.channel.statist;

import anetwork.channel.entity.RequestEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the arguments of an exception event.
 */
public class StatisticsHelper {

    public static Map<String, String> getArgsMap(String msg, Throwable t) {
        return getArgsMap(msg, t, null);
    }

    /**
     * The message, the exception and, with a request, its url.
     */
    public static Map<String, String> getArgsMap(String msg, Throwable t, RequestEntity request) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("msg", msg);
        if (t != null) {
            args.put("exception", t.toString());
        }
        if (request != null) {
            args.put("url", String.valueOf(request.getOrigUrl()));
        }
        return args;
    }
}
