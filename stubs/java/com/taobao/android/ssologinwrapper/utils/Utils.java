package com.taobao.android.ssologinwrapper.utils;

/** Stand-in for the single-sign-on wrapper's settings: it keeps the environment it is switched to. */
public class Utils {
    private static int sEnvironment = 1;

    public static void switchEnviroment(int environment) {
        sEnvironment = environment;
    }

    public static int getEnvironment() {
        return sEnvironment;
    }
}
