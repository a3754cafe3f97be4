/*
 * Holds the SDK's state in static fields and is the API that the host app calls. init stores the
 * application context and the caller's ids, reads the saved mid and starts OfferReporter. The
 * other public methods only pass on to OfferReporter, so init must come first. The protected
 * getters hand out the ids and the device and network details. onSettingsLoaded rebuilds the map
 * of checklist items found on this device (running processes, executables on PATH, files and
 * installed packages) from the lists that SettingsLoader holds.
 */
package com.cyvenor.ads.offerwall;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

/**
 * The SDK's state and its public entry. init must be called first.
 */
final public class Factory {

    private static final String midKey = "cyvenor_mid";
    /**
     * Const, the telephony lookups and the package checks all read this, so none of them may run
     * before init.
     */
    protected static Context context;
    private static String said;
    private static String googleAid;
    private static boolean googleAdTrackingEnabled;
    private static String mid;
    /**
     * The checklist items found on this device, rebuilt after each settings load.
     */
    private static Map<String, List<String>> invalids = new HashMap<String, List<String>>();
    /**
     * Set while the invalids are rebuilt. The checklist getters reload expired settings, and an
     * empty answer leaves them expired, so the reload would start this rebuild again from inside
     * itself.
     */
    private static boolean rebuildingInvalids = false;

    public static void init(final Context context, final String said, final String googleAid,
                            final boolean googleAdTrackingEnabled) {
        // Keeping the application context rather than the caller's lets a static field hold it
        // without holding an activity.
        Factory.context = context.getApplicationContext();
        Factory.said = said;
        Factory.googleAid = googleAid;
        Factory.googleAdTrackingEnabled = googleAdTrackingEnabled;
        // Null until initMid has saved one; a saved mid is read back here on every later start.
        Factory.mid = Const.getPreferences().getString(midKey, null);
        // Started last, once the context and ids are in place.
        OfferReporter.start();
    }

    /**
     * Reports a tap on an offer.
     */
    public static void addOffer(final String appId, final String campaignId, final String packageName) {
        OfferReporter.addOffer(new Offer(appId, campaignId, packageName));
    }

    public static void confirm() {
        OfferReporter.triggerConfirm();
    }

    public static void resetOfferStatus() {
        OfferReporter.resetOfferStatus();
    }

    public static String getHistory() throws JSONException {
        return OfferReporter.getSavedHistory();
    }

    public static String getLocalErrors() {
        return OfferReporter.getLocalErrors();
    }

    public static void stop() {
        OfferReporter.stop();
    }

    protected static String getSaid() {
        return said;
    }

    protected static String getGoogleAid() {
        return googleAid;
    }

    protected static boolean isGoogleAdTrackingEnabled() {
        return googleAdTrackingEnabled;
    }

    protected static String getMid() {
        return mid;
    }

    /**
     * Makes a random UUID the mid and saves it under cyvenor_mid, so later inits restore the same
     * value.
     */
    protected static void initMid() {
        mid = UUID.randomUUID().toString();
        // commit writes before returning, so the mid is already stored when this method ends.
        Const.getPreferences().edit().putString(midKey, mid).commit();
    }

    protected static String getMediaPackageName() {
        return context.getPackageName();
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    protected static String getNetworkOperator() {
        return getTelephonyManager().getNetworkOperator();
    }

    protected static String getNetworkOperatorName() {
        return getTelephonyManager().getNetworkOperatorName();
    }

    protected static String getSimOperator() {
        return getTelephonyManager().getSimOperator();
    }

    protected static String getSimOperatorName() {
        return getTelephonyManager().getSimOperatorName();
    }

    protected static Map<String, List<String>> getInvalids() {
        return invalids;
    }

    protected static boolean isInstalled(final String packageName) {
        try {
            // Flags 0 asks for the bare package info; only whether the lookup throws matters. Both
            // the package checklist and the offers' install checks rely on this.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected static void onSettingsLoaded() {
        // A call made while the rebuild runs returns at once instead of starting a second, nested
        // rebuild.
        if (rebuildingInvalids) {
            return;
        }
        rebuildingInvalids = true;
        try {
            rebuildInvalids();
        } finally {
            // Cleared in finally, so an exception from the rebuild doesn't block every later
            // rebuild.
            rebuildingInvalids = false;
        }
    }

    private static void rebuildInvalids() {
        final Set<String> running = new HashSet<String>();
        final List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // getRunningAppProcesses may answer null; then no listed process counts as running.
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                running.add(process.processName);
            }
        }
        // String.valueOf turns an unset PATH into the text null, so split still yields a list. For
        // example, /system/bin:/system/xbin with the separator ':' gives two directories to
        // search.
        final String[] path = String.valueOf(System.getenv("PATH")).split(File.pathSeparator);

        final List<String> foundProcesses = new ArrayList<String>();
        for (final String name : SettingsLoader.getProcesses()) {
            if (running.contains(name)) {
                foundProcesses.add(name);
            }
        }
        final List<String> foundExecutables = new ArrayList<String>();
        for (final String name : SettingsLoader.getExecutables()) {
            for (final String directory : path) {
                if (new File(directory, name).exists()) {
                    foundExecutables.add(name);
                    // Stops at the first directory that holds the name, so a name found twice is
                    // added only once.
                    break;
                }
            }
        }
        final List<String> foundFiles = new ArrayList<String>();
        for (final String name : SettingsLoader.getFiles()) {
            if (new File(name).exists()) {
                foundFiles.add(name);
            }
        }
        final List<String> foundPackages = new ArrayList<String>();
        for (final String name : SettingsLoader.getPackageNames()) {
            if (isInstalled(name)) {
                foundPackages.add(name);
            }
        }

        // The map is built completely and then swapped in by one assignment; the new reference
        // after each rebuild is also what OfferwallTest's init waits for.
        final Map<String, List<String>> invalids = new HashMap<String, List<String>>();
        // invalids_1 to invalids_4 hold, in order, the processes, executables, files and packages
        // found. A list is empty, not missing, when nothing matched.
        invalids.put("invalids_1", foundProcesses);
        invalids.put("invalids_2", foundExecutables);
        invalids.put("invalids_3", foundFiles);
        invalids.put("invalids_4", foundPackages);
        Factory.invalids = invalids;
    }
}
