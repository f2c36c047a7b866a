package anetwork.channel.entity;

/**
 * The protocol a request went over.
 */
public enum ConnTypeEnum {
    HTTP, SPDY
}
