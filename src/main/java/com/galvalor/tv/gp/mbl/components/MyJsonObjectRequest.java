/*
 * Creates Volley JsonObjectRequests through the parent constructor and tags each one with
 * Moovi.VOLLEY_TAG, so cancelling requests by that tag on the queue covers every request built
 * here.
 */
package com.galvalor.tv.gp.mbl.components;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A Volley JSON request tagged with Moovi.VOLLEY_TAG, so that Moovi.clearVolleyQueue() can cancel
 * every pending request when a screen is paused.
 */
public class MyJsonObjectRequest extends JsonObjectRequest {

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        setTag(Moovi.VOLLEY_TAG);
    }
}
