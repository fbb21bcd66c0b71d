package com.calsano.mge;

import org.json.JSONObject;

/**
 * Result of an account task: the server's reply on success or refusal, or the error that kept the
 * request from being answered.
 */
public interface MgeAccountListener {
    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);

    void onError(Exception e);
}
