package com.ali.user.mobile.rpc.protocol;

/**
 * The gateway's envelope around a business result: code, success flag, message and the value.
 */
public class GwBizResult<T> {
    public Integer code;
    public boolean success;
    public String message;
    public T returnValue;
}
