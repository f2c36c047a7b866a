package anetwork.channel.port;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers for each server address the port that last served a request.
 */
public class PortManager {
    private static final ConcurrentHashMap<String, Integer> defaultPorts = new ConcurrentHashMap<String, Integer>();

    public static void setDefaultPort(String ip, int port) {
        if (ip != null && port > 0) {
            defaultPorts.put(ip, port);
        }
    }
}
