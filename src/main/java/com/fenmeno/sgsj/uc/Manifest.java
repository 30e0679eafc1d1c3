/*
 * Holds the package-qualified name of the app's custom JPUSH_MESSAGE permission.
 */
package com.fenmeno.sgsj.uc;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.fenmeno.sgsj.uc.permission.JPUSH_MESSAGE";
    }
}
