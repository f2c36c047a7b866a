package com.ali.user.mobile.api.model;

/** A gateway call's result: success, code, message and the value. */
public class Result<T> {
    public boolean success;
    public String code;
    public String message;
    public T returnValue;
}
