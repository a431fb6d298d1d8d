/*
 * Pairs a filter value with its display name read from JSON. If filter is missing, the exception
 * is logged and neither field changes.
 */
package com.galvalor.tv.gp.mbl.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter {
    public String filter;
    public String name;

    public void fillFromJson(JSONObject json) {
        try {
            filter = json.getString("filter");
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
