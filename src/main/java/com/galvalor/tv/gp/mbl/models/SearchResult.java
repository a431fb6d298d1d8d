/*
 * Models one search hit parsed from a JSON object. It reads the type, ids, name, program times and
 * optional text fields, then builds a composite id from them. When a cache directory is set, it
 * also loads a cached icon through the inherited icon fields.
 */
package com.galvalor.tv.gp.mbl.models;

import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends BaseObjectWithIcon implements ObjectWithIcon {
    public String id;
    public String name = "";
    public String type;
    public int channel_id;
    public int film_id;
    public String program_name;
    public long program_begin_time;
    public long program_end_time;
    public String rating_kinopoisk;
    public boolean locked = false;
    public String vendor;
    public String description;

    public void fillFromJson(JSONObject json) {
        try {
            // type, name and icon are required. A missing one throws and the catch logs it, so
            // every later field, including the composite id, keeps its previous value.
            type = json.getString("type");
            channel_id = json.has("channel_id") ? json.getInt("channel_id") : 0;
            film_id = json.has("film_id") ? json.getInt("film_id") : 0;

            name = json.getString("name");
            locked = json.has("locked") && json.getInt("locked") == 1;

            program_name = json.has("program_name") ? json.getString("program_name") : null;
            program_begin_time = json.has("program_begin_time") ? json.getLong("program_begin_time") : 0;
            program_end_time = json.has("program_end_time") ? json.getLong("program_end_time") : 0;
            rating_kinopoisk = json.has("rating_kinopoisk") ? json.getString("rating_kinopoisk") : null;
            vendor = json.has("vendor") ? json.getString("vendor") : null;
            description = json.has("description") ? json.getString("description") : null;

            iconUrl = json.getString("icon");

            // Composite key type_ref_begin, where ref is channel_id unless that is 0, in which
            // case film_id is used. For example, type "a", channel_id 0, film_id 42 and begin 0
            // give "a_42_0".
            id = type + "_" + ((channel_id==0) ? film_id : channel_id) + "_" + program_begin_time;

            // The icon is reloaded only when a cache directory is set and there is no icon, no
            // expiry yet (0), or the expiry has passed. The cache file name is the second capture
            // group of CHANNEL_REGEX applied to iconUrl, and the icon then stays valid for
            // LOGO_EXPIRE_TIME ms.
            if (!iconCacheDir.equals("") && (icon == null || iconValidTill == 0 || iconValidTill < System.currentTimeMillis())) {
                String iconName = iconUrl.replaceAll(CHANNEL_REGEX, "$2");
                icon = getLogoFromCache(iconName);
                iconValidTill = System.currentTimeMillis() + LOGO_EXPIRE_TIME;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
