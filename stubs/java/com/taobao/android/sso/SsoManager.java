package com.taobao.android.sso;

/**
 * Stand-in for the single-sign-on SDK's manager (accounts shared between the maker's apps on one
 * device): here only its exception type is used.
 */
public class SsoManager {

    /** Thrown when this app may not use the shared account. */
    public static class UnauthorizedAccessException extends Exception {
        public UnauthorizedAccessException(String message) {
            super(message);
        }
    }
}
