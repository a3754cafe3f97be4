/*
 * Exposes one permission name as a compile-time string constant for other code.
 */
package com.valvirio.android_googleplay.SoT;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.alroza.lov.permission.C2D_MESSAGE";
    }
}
