/*
 * Builds and sends offerwall HTTP requests from a caller-supplied list of key/value pairs. When
 * isCommon is true, addCommonParams first appends device, identity, network and time parameters to
 * that same list. postRequest then sends the pairs as a form-encoded body, and getRequest sends
 * them through buildUrl as a query string. Both paths percent-encode each key and value with
 * urlEncode. The list is changed in place, so passing one list to two calls with isCommon true
 * adds the common parameters twice.
 */
package com.cyvenor.ads.offerwall;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.cyvenor.common.ApiException;
import com.cyvenor.common.HttpClient;
import com.cyvenor.common.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class OfferwallRequest {
    /**
     * One client per instance, used by both the POST and the GET path.
     */
    private final HttpClient httpClient = new HttpClient();

    /**
     * Protected, so only this package or subclasses create instances; SettingsLoader makes a fresh
     * one for each settings fetch.
     */
    protected OfferwallRequest() {
    }

    /**
     * String.valueOf makes a null value the text "null" instead of throwing. URLEncoder writes a
     * space as "+", which the replace turns into %20, so "a b" becomes "a%20b". A literal "+" in
     * the input is already %2B at that point and is unaffected. UTF-8 is a standard charset, so
     * the catch does not fire in practice.
     */
    private static String urlEncode(final String source) {
        try {
            return URLEncoder.encode(String.valueOf(source), "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds nothing when the key is absent from Factory.getInvalids() or its list is empty.
     * Otherwise the values are comma-joined, for example ["a","b"] becomes "a,b", which buildQuery
     * later encodes as "a%2Cb".
     */
    private static void addListParam(final List<Pair<String, String>> params, final String key) {
        final List<String> list = Factory.getInvalids().get(key);
        if (list != null && !list.isEmpty()) {
            params.add(new Pair<>(key, TextUtils.join(",", list)));
        }
    }

    /**
     * The separator goes before every pair except the first, so an empty list yields an empty
     * string.
     */
    private static String buildQuery(final List<Pair<String, String>> params) {
        final StringBuilder buf = new StringBuilder();
        for (final Pair<String, String> param : params) {
            if (buf.length() != 0) {
                buf.append("&");
            }
            buf.append(urlEncode(param.first)).append("=").append(urlEncode(param.second));
        }
        return buf.toString();
    }

    /**
     * Every field ends with ";" and a null field leaves an empty slot, so positions stay fixed:
     * release, incremental, SDK level, brand, device, model, product, fingerprint. The release
     * follows "Android" with no separator.
     */
    protected String getDeviceInfo() {
        final StringBuffer buf = new StringBuffer("Android");
        if (Build.VERSION.RELEASE != null) {
            buf.append(Build.VERSION.RELEASE).append(";");
        } else {
            buf.append(";");
        }
        if (Build.VERSION.INCREMENTAL != null) {
            buf.append(Build.VERSION.INCREMENTAL).append(";");
        } else {
            buf.append(";");
        }
        // SDK_INT is a primitive int and cannot be null, so it needs no check.
        buf.append(Build.VERSION.SDK_INT).append(";");
        if (Build.BRAND != null) {
            buf.append(Build.BRAND).append(";");
        } else {
            buf.append(";");
        }
        if (Build.DEVICE != null) {
            buf.append(Build.DEVICE).append(";");
        } else {
            buf.append(";");
        }
        if (Build.MODEL != null) {
            buf.append(Build.MODEL).append(";");
        } else {
            buf.append(";");
        }
        if (Build.PRODUCT != null) {
            buf.append(Build.PRODUCT).append(";");
        } else {
            buf.append(";");
        }
        if (Build.FINGERPRINT != null) {
            buf.append(Build.FINGERPRINT).append(";");
        } else {
            buf.append(";");
        }
        return buf.toString();
    }

    /**
     * params must be non-null because it is iterated, and it is extended in place when isCommon is
     * true.
     */
    protected String postRequest(final String url,
                                 final List<Pair<String, String>> params,
                                 final boolean isCommon) throws ApiException {

        if (isCommon) {
            addCommonParams(params);
        }

        final String query = buildQuery(params);
        if (query.length() > 0) {
            Logger.debug(OfferwallRequest.class.toString(), query);
        }
        Logger.debug(OfferwallRequest.class.toString(), "postUrl=" + url);

        // The content type matches the body built by buildQuery; an ApiException from the client
        // reaches the caller.
        return httpClient.post(url, query, "application/x-www-form-urlencoded").body;
    }

    /**
     * Parameters are appended in a fixed order after whatever the caller already put in the list.
     * The device string is computed twice: once for the log and once for the "os" value.
     */
    protected void addCommonParams(final List<Pair<String, String>> params) {
        Logger.debug(OfferwallRequest.class.toString(), getDeviceInfo());

        String env = String.valueOf(Const.getEnvironment());
        params.add(new Pair<>("env", env));

        final String said = Factory.getSaid();
        params.add(new Pair<>("said", said));

        final String lcl = Locale.getDefault().toString();
        params.add(new Pair<>("lcl", lcl));

        // mid is sent unless a Google advertising id is present and is the primary uid
        if ((Factory.getGoogleAid() == null)
                || (Factory.getGoogleAid().length() == 0)
                || (!SettingsLoader.isPrimaryGoogleAid())) {
            // When no mid exists yet, initMid runs before the read, so a value it sets is the one
            // sent.
            if ((Factory.getMid() == null)
                    || (Factory.getMid().length() == 0)) {
                Factory.initMid();
            }
            final String mid = Factory.getMid();
            params.add(new Pair<>("mid", mid));
        }
        // google_aid is added in every case; a null id is sent as the text "null" by urlEncode.
        final String googleAid = Factory.getGoogleAid();
        params.add(new Pair<>("google_aid", googleAid));

        // The boolean becomes "1" when tracking is enabled and "0" otherwise.
        String google_ad_tracking = String.valueOf(0);
        if (Factory.isGoogleAdTrackingEnabled()) {
            google_ad_tracking = String.valueOf(1);
        }
        params.add(new Pair<>("google_ad_tracking", google_ad_tracking));

        final String net_op = Factory.getNetworkOperator();
        params.add(new Pair<>("net_op", net_op));

        final String net_op_name = Factory.getNetworkOperatorName();
        params.add(new Pair<>("net_op_name", net_op_name));

        final String sim_op = Factory.getSimOperator();
        params.add(new Pair<>("sim_op", sim_op));

        final String sim_op_name = Factory.getSimOperatorName();
        params.add(new Pair<>("sim_op_name", sim_op_name));

        final String media_pck_name = Factory.getMediaPackageName();
        params.add(new Pair<>("media_pck_name", media_pck_name));

        final String os = getDeviceInfo();
        params.add(new Pair<>("os", os));
        params.add(new Pair<>("sdkv", "3.0.2"));

        // Unix time in whole seconds; for example 12345678 ms becomes "12345".
        final String t = new StringBuffer().append(System.currentTimeMillis() / 1000).toString();
        params.add(new Pair<>("t", t));

        // The test-mode flag is sent only when the mode is exactly 1.
        if (1 == Const.getMode()) {
            String cyvenorTestMode = String.valueOf(1);
            params.add(new Pair<>("cyvenorTestMode", cyvenorTestMode));
        }

        // Each of the four keys is omitted when its list is missing or empty.
        addListParam(params, "invalids_1");
        addListParam(params, "invalids_2");
        addListParam(params, "invalids_3");
        addListParam(params, "invalids_4");

        String countryCode = Const.getCountryCode();
        // Only null suppresses the parameter; an empty country code is still sent.
        if (null != countryCode) {
            params.add(new Pair<>("countryCode", countryCode));
        }
    }

    protected String getRequest(final String url,
                                final List<Pair<String, String>> params,
                                final boolean isCommon) throws ApiException {

        final String urlWithParam = buildUrl(url, params, isCommon);
        return httpClient.get(urlWithParam, "application/x-www-form-urlencoded").body;
    }

    /**
     * Appends "?" directly to url, so url should not already contain a query. With isCommon false,
     * a null list returns url unchanged, and an empty list also returns it without "?".
     */
    protected String buildUrl(final String url,
                              final List<Pair<String, String>> params,
                              final boolean isCommon) {

        if (isCommon) {
            addCommonParams(params);
        }

        final StringBuffer urlBuilder = new StringBuffer(url);
        if (params == null) {
            return urlBuilder.toString();
        }

        if (params.size() > 0) {
            urlBuilder.append("?");
            boolean isFirst = true;
            for (final Pair<String, String> param : params) {
                if (!isFirst) {
                    urlBuilder.append("&");
                }
                urlBuilder.append(urlEncode(param.first)).append("=").append(urlEncode(param.second));
                isFirst = false;
            }
        }
        return urlBuilder.toString();
    }
}
