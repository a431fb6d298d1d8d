/*
 * Groups channels under a category id. The list is filled either from all channels that list this
 * id or from the context's favoritesArray, and the category hides itself when the list is empty.
 */
package com.galvalor.tv.gp.mbl.models;

import com.galvalor.tv.gp.mbl.components.Moovi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	public int id = 0;
	public String name;
	
	public ArrayList<Channel> channels = new ArrayList<>();
	public ArrayList<Integer> channelsIds = new ArrayList<>();

	public boolean hiddenCategory = true;

	public static int FAVORITE_CATEGORY_ID = -1;
	
	public void fillFromJson(JSONObject jObj) {
		try {
			id = jObj.getInt("id");
			name = jObj.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds both lists from scratch in input order, keeping channels and channelsIds
	 * index-aligned.
	 */
	public void syncCategoryChannels(ArrayList<Channel> channels) {
		this.channels.clear();
		channelsIds.clear();
		for ( int i = 0 ; i < channels.size(); i++ ) 
			if (channels.get(i).categories.contains(id)) {
				this.channels.add(channels.get(i));
				channelsIds.add(channels.get(i).id);
			}
		hiddenCategory = 	channelsIds.size() == 0;
	}	

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
	
	public void fillWithFavorites(Moovi context) {
		channels.clear();
		channelsIds.clear();
		// Favorites are channel id strings. Integer.parseInt throws NumberFormatException for a
		// non-numeric entry, and ids the current user does not have are skipped.
		for (String favChannel : context.favoritesArray) {
			Channel channel = context.getCurrentUser().getChannelById(
					Integer.parseInt(favChannel));
			if (channel != null) {
				this.channels.add(channel);
				channelsIds.add(channel.id);
			}
		}
		hiddenCategory = 	channelsIds.size() == 0;
	}
}
