/*
 * Holds one key and value pair, set once in the constructor with no setters, for use wherever the
 * networking library expects a Param.
 */
package mtopsdk.mtop.body;

import anetwork.channel.Param;

/**
 * Param的实现
 */
public class KeyValueParam implements Param {
    private String key;
    private String value;

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Constructor of KeyValueParam
     *
     * @param aKey
     * @param aValue
     */
    public KeyValueParam(String aKey, String aValue) {
        this.key = aKey;
        this.value = aValue;
    }
}
