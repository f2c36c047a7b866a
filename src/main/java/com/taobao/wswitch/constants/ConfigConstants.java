package com.taobao.wswitch.constants;

/**
 * Constants of the config centre.
 */
public class ConfigConstants {
    /** How long a config token is used when the gateway does not say (ms): one day. */
    public static final long LOCAL_TOKEN_CACHE_TIME = 24 * 60 * 60 * 1000L;
}
