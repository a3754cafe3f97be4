/*
 * Exposes the custom C2D_MESSAGE permission name as a constant.
 */
package com.alroza.scramblejavaplugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.alroza.lov.permission.C2D_MESSAGE";
    }
}
