/*
 * Channel model parsed from a server JSON object: identity, logo URL with cache lookup, category
 * membership, recording settings and the current program. It extends BaseObjectWithIcon for logo
 * loading and hashes the trimmed logo file name to name its cache files.
 */
package com.galvalor.tv.gp.mbl.models;

import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

public class Channel extends BaseObjectWithIcon implements ObjectWithIcon {

	public int id = 0;
	public String name = "";
	public String program_name = null;
	public Date program_begin_time = null;
	public Date program_end_time = null;
	/**
	 * Together with locked below, this hides the base class field of the same name, so code in
	 * this class uses its own copy.
	 */
	public long iconValidTill = 0;
	public int program_duration = 0;
	public int defaultCategory = 0;
	public boolean hasRecord = false;
	public int recordDepth = 0;
	public int popularity = 0;
	public boolean locked = false;
	public ArrayList<Integer> categories = new ArrayList<>();
	public HashMap<String, ArrayList<Program>> programs = new HashMap<>();

	public ArrayList<MediaPlayer.TrackDescription> audiotracks = new ArrayList<>();
	public int selectedTrack = 0;

	/**
	 * Stays 6 when the JSON has no parent_control key.
	 */
	public int parentControl = 6;

	public void fillFromJson(JSONObject jChannel) {
		try {
			id = jChannel.getInt("id");
			name = jChannel.getString("name");
			iconUrl = jChannel.getString("icon");
			iconBackupUrl = jChannel.getString("icon");
			// The cache is consulted only when a cache dir is set. It is read always when no icon
			// is loaded, otherwise only when iconValidTill is 0 or in the past. Either way,
			// validity is pushed one day ahead, even if the lookup returned null.
			if (!iconCacheDir.equals("")) {
				if (icon != null) {
					if (iconValidTill == 0 || iconValidTill < System.currentTimeMillis()) {
						icon = getLogoFromCache(iconUrl.replaceAll(CHANNEL_REGEX, "$2"));
						iconValidTill = LOGO_EXPIRE_TIME + System.currentTimeMillis();
					}
				}
				else {
					icon = getLogoFromCache(iconUrl.replaceAll(CHANNEL_REGEX, "$2"));
					iconValidTill = LOGO_EXPIRE_TIME + System.currentTimeMillis();
				}
			}
            defaultCategory = jChannel.getInt("category_id");
			hasRecord = jChannel.getInt("has_record") == 1;
			recordDepth = jChannel.getInt("record_depth");
			// Parsed from a string, so a non-numeric value throws NumberFormatException; the same
			// holds for parent_control.
			popularity = Integer.parseInt(jChannel.getString("popularity_rating"));
			locked = jChannel.has("locked") && jChannel.getInt("locked") == 1;
			parentControl = jChannel.has("parent_control") ?
					Integer.parseInt(jChannel.getString("parent_control")) : 6;

			JSONArray jCatArr = jChannel.getJSONArray("category_list");
			for (int i = 0; i < jCatArr.length(); i++) {
				// categories is not cleared first, so repeated fills accumulate ids; the indexOf
				// check keeps each id only once.
				if (categories.indexOf(jCatArr.getInt(i)) == -1) {
					categories.add(jCatArr.getInt(i));
				}
			}
			
			try {
				program_name = jChannel.getString("program_name");
				// Server times are Unix seconds, and multiplying by 1000 gives the milliseconds
				// Date expects. Duration stays in seconds: begin 1000 and end 4600 give 3600.
				program_begin_time = new Date(jChannel.getLong("program_begin_time") * 1000);
				program_end_time = new Date(jChannel.getLong("program_end_time") * 1000);
				program_duration = jChannel.getInt("program_end_time") - jChannel.getInt("program_begin_time");
			} catch (Exception e) {
				program_name = null;
				program_begin_time = null;
				program_end_time = null;
				program_duration = 0;
				hasRecord = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	

	@Override
	public String getLogoFileName(String iconUrl) {
        // Hashes the argument, which callers pass as the regex-trimmed file name, so "abc" maps to
        // the MD5 of "abc".
        return md5(iconUrl);
    }
}
