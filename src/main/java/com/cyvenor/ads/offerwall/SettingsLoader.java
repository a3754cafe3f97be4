/*
 * Holds server settings in static fields: a URL map, a settings map, four checklists, a
 * primary-uid flag and a latest version. The accessors call ensureLoaded, which fetches and parses
 * the settings JSON again once expireTime is zero or past. A failed fetch or parse resets
 * expireTime to 0, so the next accessor call tries again. Most getters swallow that failure and
 * return the previously loaded data, or the initial empty collections; getUrl lets it propagate.
 * Factory.onSettingsLoaded runs after each refresh that did not throw.
 */
package com.cyvenor.ads.offerwall;

import android.util.Log;
import android.util.Pair;

import com.cyvenor.common.ApiException;
import com.cyvenor.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class SettingsLoader {

    /**
     * Message of the ApiException callers receive when the fetch itself fails; the real cause is
     * only logged.
     */
    private static final String retryMessage = "Failed to retrieve data. Please wait a few moments before retrying.";
    /**
     * Both are 60,000 ms. The extension applies when the server's expiry is already past; the
     * default applies when "expire" is not a number.
     */
    private static final int extendExpireMillis = 1 * 60 * 1000;
    private static final int defaultExpireMillis = 1 * 60 * 1000;
    private static final String primaryUidKey = "google_aid";
    /**
     * Changes only when a response contains primary_uid, so it keeps its value across responses
     * that omit it.
     */
    private static boolean primaryIsGoogleAid = false;
    /**
     * These collections are replaced as whole objects by parseSettings, never filled in place. A
     * reference handed out earlier keeps its old contents.
     */
    private static Map<String, String> urlMap = new HashMap<String, String>();
    private static Map<String, String> settingsMap = new HashMap<String, String>();
    private static List<String> processes = new ArrayList<String>();
    private static List<String> executables = new ArrayList<String>();
    private static List<String> files = new ArrayList<String>();
    private static List<String> packageNames = new ArrayList<String>();
    private static String latestVersion = null;
    /**
     * Zero means never loaded or last load failed; either way isExpired reports true.
     */
    private static long expireTime = 0;
    /**
     * Set from the server's "message" when result is not OK.
     */
    private static String lastMessage = "";
    private static Map<String, String> messageCodes = new HashMap<String, String>();

    /**
     * Unlike the other getters, this lets a load failure reach the caller; an unknown key returns
     * null.
     */
    protected static String getUrl(final String key) throws ApiException {
        ensureLoaded();
        return urlMap.get(key);
    }

    /**
     * If loading fails, the last successfully loaded list is returned, which is initially empty.
     */
    protected static List<String> getProcesses() {
        try {
            ensureLoaded();
        } catch (final ApiException ignored) {
        }
        return processes;
    }

    protected static void setExpireTime(long expireTime) {
        SettingsLoader.expireTime = expireTime;
    }

    private static void loadStringList(final JSONArray source, final List<String> list) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            list.add(source.getString(i));
            // list.get(i) matches the item just added only because callers always pass a new,
            // empty list.
            Logger.debug(SettingsLoader.class.toString(), "SettingsLoader" + i + " -> " + list.get(i));
        }
    }

    /**
     * Existing keys are overwritten, and values of other JSON types are stored as their string
     * form.
     */
    private static void loadStringMap(final JSONObject source, final Map<String, String> map) throws JSONException {
        final Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            final String item = iterator.next();
            map.put(item, source.getString(item));
            Logger.debug(SettingsLoader.class.toString(), "SettingsLoader " + item + " -> " + map.get(item));
        }
    }

    /**
     * Returns null when the key is absent or no load has ever succeeded.
     */
    protected static String getSetting(final String key) {
        try {
            ensureLoaded();
        } catch (final ApiException ignored) {
        }
        return settingsMap.get(key);
    }

    protected static List<String> getExecutables() {
        try {
            ensureLoaded();
        } catch (final ApiException ignored) {
        }
        return executables;
    }

    /**
     * A missing key passes null to parseLong, which throws NumberFormatException, so both absent
     * and non-numeric settings give 0.
     */
    protected static long getLong(final String key) {
        long r = 0;
        try {
            r = Long.parseLong(getSetting(key));
        } catch (final NumberFormatException ignored) {
        }
        return r;
    }

    protected static List<String> getFiles() {
        try {
            ensureLoaded();
        } catch (final ApiException ignored) {
        }
        return files;
    }

    /**
     * Same fallback as getLong; a value outside int range, such as "3000000000", also gives 0.
     */
    protected static int getInt(final String key) {
        int r = 0;
        try {
            r = Integer.parseInt(getSetting(key));
        } catch (final NumberFormatException ignored) {
        }
        return r;
    }

    protected static List<String> getPackageNames() {
        try {
            ensureLoaded();
        } catch (final ApiException ignored) {
        }
        return packageNames;
    }

    /**
     * Reads messageCodes directly without calling ensureLoaded.
     */
    protected static String getMessage(final String key) {
        Log.d("AMO", "Here is the message code " + key + " " + messageCodes.get(key));
        return messageCodes.get(key);
    }

    /**
     * False until a response names "google_aid" as primary_uid. addCommonParams reads it to decide
     * whether mid is sent.
     */
    protected static boolean isPrimaryGoogleAid() {
        return primaryIsGoogleAid;
    }

    protected static void ensureLoaded() throws ApiException {
        if (isExpired()) {
            Logger.debug(SettingsLoader.class.toString(), "Settings has expired");

            // The lock serialises the fetch and the parse so that only one thread replaces the
            // fields at a time.
            synchronized (SettingsLoader.class) {
                String json = null;
                try {
                    OfferwallRequest offerwallRequest = new OfferwallRequest();

                    // The settings request sends only these five parameters, with isCommon false,
                    // so no device information goes with it.
                    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                    String mode = String.valueOf(Const.getMode());
                    params.add(new Pair<String, String>("mode", mode));

                    String env = String.valueOf(Const.getEnvironment());
                    params.add(new Pair<String, String>("env", env));

                    String said = Factory.getSaid();
                    params.add(new Pair<String, String>("said", said));

                    String media_pck_name = Factory.getMediaPackageName();
                    params.add(new Pair<String, String>("media_pck_name", media_pck_name));

                    String lcl = Locale.getDefault().toString();
                    params.add(new Pair<String, String>("lcl", lcl));

                    json = offerwallRequest.getRequest(Const.getSettingsUrl(), params, false);

                    Logger.debug(SettingsLoader.class.toString(), "SettingsLoader Result:" + json);
                } catch (final Exception e) {
                    // Resetting to 0 makes the next accessor call retry. Any exception here,
                    // including a runtime one, becomes an ApiException carrying retryMessage.
                    setExpireTime(0);
                    Logger.error(SettingsLoader.class.toString(), e.getClass() + " " + e.getMessage());
                    throw new ApiException(retryMessage);
                }
                // A null or empty body skips parsing and leaves the previous data and expireTime
                // as they were.
                if ((json != null) && (json.length() > 0)) {
                    try {
                        parseSettings(json);
                    } catch (final ApiException e) {
                        // A parse failure also resets the expiry so that the next call fetches
                        // again.
                        setExpireTime(0);
                        Logger.error(SettingsLoader.class.toString(), e.getClass() + " " + e.getMessage());
                        throw e;
                    }
                }
            }
            // Runs outside the lock and only when nothing above threw.
            Factory.onSettingsLoaded();
        }
    }

    /**
     * Results are built in local collections and assigned to the static fields only at the end, so
     * a JSONException partway leaves the previous lists and maps in place. The expiry,
     * primaryIsGoogleAid and latestVersion are set before that point, however.
     */
    private static void parseSettings(final String json) throws ApiException {
        final Map<String, String> urlMap = new HashMap<String, String>();
        final Map<String, String> settingsMap = new HashMap<String, String>();
        final List<String> processes = new ArrayList<String>();
        final List<String> executables = new ArrayList<String>();
        final List<String> files = new ArrayList<String>();
        final List<String> packageNames = new ArrayList<String>();

        try {
            final JSONObject object = new JSONObject(json);
            // Any casing of "OK" is accepted; a missing "result" key throws JSONException and is
            // reported as a decode error.
            if (!object.getString("result").equalsIgnoreCase("OK")) {
                lastMessage = object.getString("message");
                throw new ApiException("Can not get setting's list :" + lastMessage);
            }

            // "expire" is required and counts milliseconds from now; for example "300000" sets
            // expireTime to now plus five minutes.
            parseExpire(object.getString("expire"));

            // A negative expire puts expireTime in the past; it is then moved to now plus 60,000
            // ms.
            if (isExpired()) {
                Logger.debug(SettingsLoader.class.toString(), "Extension of expire time");
                extendExpire();
            }

            // An exact, case-sensitive match against "google_aid".
            if (object.has("primary_uid")) {
                primaryIsGoogleAid = object.getString("primary_uid").equals(primaryUidKey);
            }

            if (object.has("urls")) {
                loadStringMap(object.getJSONObject("urls"), urlMap);
            }

            if (object.has("settings")) {
                loadStringMap(object.getJSONObject("settings"), settingsMap);
            }

            if (object.has("checklist")) {
                final JSONObject checklistMap = object.getJSONObject("checklist");
                if (checklistMap.has("processes")) {
                    loadStringList(checklistMap.getJSONArray("processes"), processes);
                }
                if (checklistMap.has("executables")) {
                    loadStringList(checklistMap.getJSONArray("executables"), executables);
                }
                if (checklistMap.has("files")) {
                    loadStringList(checklistMap.getJSONArray("files"), files);
                }
                if (checklistMap.has("package_names")) {
                    loadStringList(checklistMap.getJSONArray("package_names"), packageNames);
                }
            }
            // Left unchanged when the response omits it.
            if (object.has("latest_version")) {
                latestVersion = object.getString("latest_version");
            }

            SettingsLoader.urlMap = urlMap;
            SettingsLoader.settingsMap = settingsMap;
            SettingsLoader.processes = processes;
            SettingsLoader.executables = executables;
            SettingsLoader.files = files;
            SettingsLoader.packageNames = packageNames;
        } catch (final JSONException e) {
            Logger.error(SettingsLoader.class.toString(), "SettingsLoader Can not decode setting's list");
            throw new ApiException("Can not decode setting's list");
        }
    }

    private static void parseExpire(final String expire) {
        long elapsedTime = 0;
        try {
            elapsedTime = Long.parseLong(expire);
        } catch (final NumberFormatException e) {
            Logger.error(SettingsLoader.class.toString(), "SettingsLoader Error when parsing expire key " + Log.getStackTraceString(e));
            elapsedTime = defaultExpireMillis;
        }
        expireTime = System.currentTimeMillis() + elapsedTime;
    }

    /**
     * Expired when expireTime is 0 or earlier than now; a time equal to now still counts as valid.
     */
    private static boolean isExpired() {
        return !((expireTime != 0) && (expireTime >= System.currentTimeMillis()));
    }

    private static void extendExpire() {
        expireTime = System.currentTimeMillis() + extendExpireMillis;
        Logger.debug(SettingsLoader.class.toString(), "Expire time is extended to " + expireTime);
    }

}
