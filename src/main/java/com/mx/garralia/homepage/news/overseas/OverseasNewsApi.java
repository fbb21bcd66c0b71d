/*
 * Sends JSON POST requests to the overseas news proxy for the category list, a page of stream
 * items and an impression update. Each request starts from the shared base object built by
 * buildBaseRequest and adds its own fields. It is then logged with the token masked and posted as
 * application/json through HttpClient. Every call returns the response body parsed as a
 * JSONObject, or null when the base could not be built, there was no response or body, or any
 * exception was thrown.
 */
package com.mx.garralia.homepage.news.overseas;

import android.os.Build;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OverseasNewsApi {

    private final static String LOG_TAG = "OverseasInterfaceHelperTest";

    /**
     * Builds {"base": {...}} with user, device, app, locale and network fields. Returns null if
     * any put throws JSONException, and callers then send nothing.
     */
    private static JSONObject buildBaseRequest() {
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject base = new JSONObject();
            // An anonymous online account is identified by the cloud device id, and any other
            // account by its user id.
            base.put("uid", AccountManager.getInstance().isOnlineAnonymous() ? AppEnvironment.getCloudDeviceId() : AccountManager.getInstance().getUserId());
            base.put("did", AppEnvironment.cloudDeviceId);
            base.put("token", AccountManager.getInstance().getKey());
            base.put("app", AppEnvironment.productCode);
            base.put("cver", String.valueOf(AppEnvironment.versionCode));
            base.put("pack_name", "com.mx.garralia.star");
            base.put("brand", Build.BRAND);
            base.put("d_model", AppEnvironment.PHONE_MODEL);
            base.put("language", AppEnvironment.language.toLowerCase());
            base.put("country", AppEnvironment.country.toLowerCase());
            base.put("network", NetworkUtils.getNetworkTypeName());
            requestBody.put("base", base);
        } catch (JSONException e) {
            e.printStackTrace();
            requestBody = null;
        }
        return requestBody;

    }

    // Request body for logging, with the account token masked
    private static String toLogString(JSONObject requestBody) {
        try {
            // Round-trips through a string to get a separate object, so masking the token never
            // changes the body that is sent. Returns an empty string if the copy fails.
            JSONObject copy = new JSONObject(requestBody.toString());
            JSONObject base = copy.optJSONObject("base");
            if (base != null && base.has("token")) {
                base.put("token", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public static JSONObject fetchCategories() {
        JSONObject result = null;
        try {
            JSONObject requestBody = buildBaseRequest();
            if (requestBody != null) {
                String apiUrl = "https://news-proxy.example/v1/news/category/list";
                LogUtils.info(LOG_TAG, "url = " + apiUrl + "\nrequestBody = " + toLogString(requestBody));
                Response response = HttpClient.post(apiUrl, "application/json", requestBody.toString());
                if (response != null && response.body() != null) {
                    // The body is read once into a string and parsed; a body that is not valid
                    // JSON throws, and the catch turns that into null.
                    String content = response.body().string();
                    result = new JSONObject(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static JSONObject fetchStream(String categoryId, long minSeq, long maxSeq, int length) {
        JSONObject result = null;
        try {
            JSONObject requestBody = buildBaseRequest();
            if (requestBody != null) {
                requestBody.put("length", length);
                // A bound equal to INVALID_SEQ is left out of the request: with minSeq -1 and
                // maxSeq 5000 only max_seq is sent, and with both -1 neither is.
                if (minSeq != NewsLoadParams.INVALID_SEQ)
                    requestBody.put("min_seq", minSeq);
                if (maxSeq != NewsLoadParams.INVALID_SEQ)
                    requestBody.put("max_seq", maxSeq);
                requestBody.put("category_id", categoryId);

                String apiUrl = "https://news-proxy.example/v1/news/stream/list";
                LogUtils.info(LOG_TAG, "url = " + apiUrl + "\nrequestBody = " + toLogString(requestBody));
                Response response = HttpClient.post(apiUrl, "application/json", requestBody.toString());

                if (response != null && response.body() != null) {
                    String content = response.body().string();
                    // Unlike fetchCategories, the raw response is logged here too.
                    LogUtils.info(LOG_TAG, "response = " + content);
                    result = new JSONObject(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static JSONObject updateImpression(String itemId, String impressionId) {
        JSONObject result = null;
        try {
            JSONObject requestBody = buildBaseRequest();
            if (requestBody != null) {
                // The item and impression ids go at the top level next to base, as news_id and
                // impr_id.
                requestBody.put("news_id", itemId);
                requestBody.put("impr_id", impressionId);
                String apiUrl = "https://news-proxy.example/v1/news/item/update";
                LogUtils.info(LOG_TAG, "url = " + apiUrl + "\nrequestBody = " + toLogString(requestBody));
                Response response = HttpClient.post(apiUrl, "application/json", requestBody.toString());
                if (response != null && response.body() != null) {
                    String content = response.body().string();
                    LogUtils.info(LOG_TAG, "response = " + content);
                    result = new JSONObject(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
