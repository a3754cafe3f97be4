package net.talveren.unitywebview;

public final class Manifest {
    public static final class permission {
        /**
         * This name uses the app package jp.co.alroza.lov, not this class's package.
         */
        public static final String C2D_MESSAGE="jp.co.alroza.lov.permission.C2D_MESSAGE";
    }
}
