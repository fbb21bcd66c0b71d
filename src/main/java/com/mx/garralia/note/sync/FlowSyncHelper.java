/*
 * Fetches an account's traffic totals from a flow endpoint. fetchTraffic posts the account's base
 * parameters as JSON, and parseTrafficResponse reads the return status and the total and used
 * figures from the reply. It stores each figure in shared preferences under a key built from the
 * account id. A missing response or a malformed reply sets result -1000. An IO error or a
 * request-building JSON error in fetchTraffic leaves the default TrafficInfo unchanged.
 */
package com.mx.garralia.note.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.sync.SyncUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowSyncHelper {
    private static final String LOG_TAG = "FlowSyncHelper";

    // Uses the account's domain suffix when one is set
    private static String buildFlowUrl(String domain) {
        String flowUrl = "https://mole.vendor.cn.example/mole/library/v1/flow";
        if (!TextUtils.isEmpty(domain)) {
            // A domain such as "x" gives the host mole.vendor.x.example. A null or empty domain
            // keeps the default host.
            flowUrl = "https://mole.vendor." + domain + ".example/mole/library/v1/flow";
        }
        return flowUrl;
    }

    public static TrafficInfo fetchTraffic(AccountInfo2 info) {
        TrafficInfo result = new TrafficInfo();
        JSONObject json = new JSONObject();
        try {
            json.put("base", NoteSyncHelper.buildBaseParams(info));
            String url = buildFlowUrl(info.domain);
            LogUtils.info("FlowSyncHelper", "curl -d '" + json.toString() + "' '" + url + "'");
            Response response = HttpClient.post(url, "application/json", json.toString());
            // A missing response or body maps to -1000 instead of throwing.
            if (response != null && response.body() != null) {
                String jsonString = response.body().string();
                LogUtils.info("FlowSyncHelper", "response body : " + jsonString);
                result = parseTrafficResponse(jsonString, result, info.userId);
            } else {
                result.setResult(-1000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static TrafficInfo parseTrafficResponse(String jsonResponse, TrafficInfo result, String accountId) {
        try {
            JSONObject json = new JSONObject(jsonResponse);
            // The return status is copied before the data block is read, so a reply with no data
            // still carries its status.
            SyncUtils.parseRetMessage(json, result);
            if (json.has("data")) {
                JSONObject data = (JSONObject) json.get("data");
                if (data.has("f_total")) {
                    result.totalTraffic = data.getLong("f_total");
                    // The key is the account id followed by the suffix; for example, account 42
                    // gives "42note_total_traffic". Each figure is stored only when the data block
                    // contains it.
                    SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(), accountId + "note_total_traffic", result.totalTraffic);
                }
                if (data.has("f_used")) {
                    result.usedTraffic = data.getLong("f_used");
                    SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(), accountId + "note_used_traffic", result.usedTraffic);
                }
            }
        } catch (JSONException e) {
            // Fields parsed before the failure keep their values, but the result is marked -1000.
            e.printStackTrace();
            result.setResult(-1000);
        }
        return result;
    }
}
