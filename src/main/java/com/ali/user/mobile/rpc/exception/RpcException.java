package com.ali.user.mobile.rpc.exception;

/**
 * A failed call to the sign-in gateway (no connection, no answer). Unchecked: every gateway call
 * may throw it.
 */
public class RpcException extends RuntimeException {

    public RpcException(String message) {
        super(message);
    }
}
