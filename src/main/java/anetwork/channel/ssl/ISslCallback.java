package anetwork.channel.ssl;

/**
 * Given with an https request, it makes the SPDY session use 0-RTT SSL.
 */
public interface ISslCallback {
}
