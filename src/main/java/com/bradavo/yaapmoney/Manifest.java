package com.bradavo.yaapmoney;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Name of the app's C2D_MESSAGE permission, which GCM uses to limit message delivery to this
     * package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bradavo.yaapmoney.permission.C2D_MESSAGE";
    }
}
