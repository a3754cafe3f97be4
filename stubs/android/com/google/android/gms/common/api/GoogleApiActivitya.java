package com.google.android.gms.common.api;

/**
 * Stand-in for a code protector's runtime class (not a Play services class), which is not to be
 * had here. a() does nothing; B keeps StreamReader's guard false; the rest are the offerwall
 * Offer statuses that OfferReporter compares with.
 */
public class GoogleApiActivitya {
    public static final int B = 0;
    public static final int F = 11;
    public static final int q = 12;
    public static final int E = 21;
    public static final int u = 22;
    public static final int S = 31;

    public static void a() {
    }
}
