/*
 * Reads the SDK's settings from the app's manifest meta-data afresh on every call, through the
 * context that Factory.init stores, so Factory.init must run first. A key the meta-data lacks
 * gives null from the string getters and 0 from the int getters, as Bundle does. getPreferences
 * opens the private preferences file in which the SDK keeps its own state.
 */
package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's configuration, read from the meta-data of the app's manifest.
 */
final public class Const {

    private static final String preferencesName = "cyvenor_offerwall";

    private static Bundle getMetaData() {
        try {
            return Factory.context.getPackageManager()
                    .getApplicationInfo(Factory.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (final PackageManager.NameNotFoundException e) {
            // An empty Bundle lets the getters answer null or 0 when the package lookup fails.
            return new Bundle();
        }
    }

    protected static String getSettingsUrl() {
        return getMetaData().getString("cyvenor_settings_url");
    }

    protected static int getEnvironment() {
        return getMetaData().getInt("cyvenor_environment");
    }

    /**
     * 1 is the test mode.
     */
    protected static int getMode() {
        return getMetaData().getInt("cyvenor_mode");
    }

    /**
     * Null when the manifest gives none.
     */
    protected static String getCountryCode() {
        return getMetaData().getString("cyvenor_country_code");
    }

    protected static SharedPreferences getPreferences() {
        return Factory.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }
}
