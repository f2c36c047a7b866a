package anetwork.channel.anet;

/**
 * Marks a callback that takes part in validating the server's certificate.
 */
public interface ICertificationValidate {
}
