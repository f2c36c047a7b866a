package anetwork.channel.aidl;

/**
 * A caller's object carried along with a request.
 */
public class ParcelableObject {
}
