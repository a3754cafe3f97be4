/*
 * Tracks one tapped offer through the server calls that report it and saves it as JSON. A new tap
 * starts at 11. On an OK answer, notifyInstalling, confirmInstallResult and retrieveInstallResult
 * each post the offer's three ids to a URL named in the settings and move it to 21, 31 and 101.
 * Any other answer refuses the offer at 201 with the server's message. isOnHold and checkStatus
 * expire an offer tapped longer ago than the configured limit to 202. Offers sort by sequence.
 */
package com.cyvenor.ads.offerwall;

import android.util.Pair;

import com.cyvenor.common.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tapped offer and the requests that report it. Statuses: 11 tapped, 12 tap to send again,
 * 21 waiting for the install, 22 install to send again, 31 installed with the result pending,
 * 101 finished, 201 refused by the server, 202 expired.
 */
public class Offer extends OfferwallRequest implements Comparable<Offer> {

    private final String appId;
    private final String campaignId;
    private final String packageName;
    private final long tapTime;
    private int status;
    private int sequence;
    private String errorMessage;

    protected Offer(final String appId, final String campaignId, final String packageName) {
        this.appId = appId;
        this.campaignId = campaignId;
        this.packageName = packageName;
        this.tapTime = System.currentTimeMillis();
        this.status = 11;
    }

    /**
     * Reads back what toJSON wrote; a missing required field throws JSONException.
     */
    protected Offer(final JSONObject json) throws JSONException {
        appId = json.getString("app_id");
        campaignId = json.getString("campaign_id");
        packageName = json.getString("package_name");
        tapTime = json.getLong("tap_time");
        status = json.getInt("status");
        sequence = json.getInt("sequence");
        errorMessage = json.optString("error_message", null);
    }

    protected JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("app_id", appId);
        json.put("campaign_id", campaignId);
        json.put("package_name", packageName);
        json.put("tap_time", tapTime);
        json.put("status", status);
        json.put("sequence", sequence);
        // JSONObject.put with null removes the key, so an offer without an error is saved with no
        // error_message and reads back as null.
        json.put("error_message", errorMessage);
        return json;
    }

    @Override
    public int compareTo(final Offer other) {
        // Ascending by sequence; offers made by the tap constructor keep 0 until setSequence.
        return Integer.compare(sequence, other.sequence);
    }

    protected String getAppId() {
        return appId;
    }

    protected String getCampaignId() {
        return campaignId;
    }

    protected String getPackageName() {
        return packageName;
    }

    /**
     * The offer's key in the saved history and error log: app id, campaign id and package name.
     */
    protected String getKey() {
        // Example: app-1, campaign-2 and com.example.game give app-1/campaign-2/com.example.game,
        // so one app in two campaigns gets two keys.
        return appId + "/" + campaignId + "/" + packageName;
    }

    protected int getStatus() {
        return status;
    }

    protected void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    protected void notifyInstalling() throws ApiException {
        post("installing", 12, 21);
    }

    /**
     * Sends the install only once the offer's app is on the device.
     */
    protected void confirmInstallResult() throws ApiException {
        // With the app missing, nothing is posted and the status stays as it was.
        if (Factory.isInstalled(packageName)) {
            post("install", 22, 31);
        }
    }

    protected void retrieveInstallResult() throws ApiException {
        post("result", 31, 101);
    }

    /**
     * A failed request leaves the offer at failedStatus; OK moves it to nextStatus, NG refuses it.
     */
    private void post(final String urlKey, final int failedStatus, final int nextStatus) throws ApiException {
        // Set before the request, so any ApiException leaves the retry status; for example, a
        // failing notifyInstalling leaves 12.
        status = failedStatus;
        final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_id", appId));
        params.add(new Pair<String, String>("campaign_id", campaignId));
        params.add(new Pair<String, String>("package_name", packageName));
        final String json = postRequest(SettingsLoader.getUrl(urlKey), params, true);
        try {
            final JSONObject answer = new JSONObject(json);
            // OK matches in any letter case; any other result refuses the offer.
            if (answer.getString("result").equalsIgnoreCase("OK")) {
                status = nextStatus;
            } else {
                status = 201;
                // A refusal without a message makes getString throw, which ends in the
                // ApiException below with the status already at 201.
                errorMessage = answer.getString("message");
            }
        } catch (final JSONException e) {
            throw new ApiException("Can not decode the answer to " + urlKey);
        }
    }

    protected boolean isSendOfferStatus() {
        return status == 11 || status == 12 || status == 21 || status == 22 || status == 31;
    }

    /**
     * Waiting for an app that is not installed yet; one that has waited too long expires.
     */
    protected boolean isOnHold() {
        // Only 21 and 22 wait, and only while the app is absent. The answer is true even when this
        // call has just expired the offer.
        if ((status == 21 || status == 22) && !Factory.isInstalled(packageName)) {
            expireIfTooOld();
            return true;
        }
        return false;
    }

    protected void checkStatus() {
        if (isSendOfferStatus()) {
            expireIfTooOld();
        }
    }

    private void expireIfTooOld() {
        // Example: with a limit of 86400000, an offer tapped at time 0 expires at once; a limit of
        // -1 expires every offer.
        if (System.currentTimeMillis() - tapTime > SettingsLoader.getLong("offer_expire_millisec")) {
            status = 202;
            errorMessage = "expired";
        }
    }

    protected boolean hasError() {
        return errorMessage != null;
    }

    /**
     * tapTime and sequence are kept, so expiry still counts from the first tap.
     */
    protected void resetStatus() {
        status = 11;
        errorMessage = null;
    }
}
