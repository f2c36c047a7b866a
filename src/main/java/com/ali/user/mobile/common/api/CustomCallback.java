package com.ali.user.mobile.common.api;

/** Gets the result of an SDK call that runs in the background. */
public interface CustomCallback<T> {
    void result(T t);
}
