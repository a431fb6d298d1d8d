/*
 * Film or series model filled from server JSON. It carries descriptive text, credits, ratings,
 * small and big poster URLs, links to neighbouring episodes and, for a series, a tree of seasons
 * and episodes. It reuses BaseObjectWithIcon for poster loading and cache lookup. Season and its
 * Serie are inner classes, and each Serie extends BaseObjectWithIcon, so every episode keeps its
 * own icon state.
 */
package com.galvalor.tv.gp.mbl.models;

import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

public class Film extends BaseObjectWithIcon implements ObjectWithIcon {

	public int id = 0;
	public String title = "";
	public String list_title = "";
	public String serial_name = "";
	public String episode_name = "";
	public String description = "";
	public String serie_description = "";
	public String country = "";
	public String director = "";
	public String actors = "";
	public String rating_imdb = "";
	public String rating_kinopoisk = "";
	public String age_rating = "";
	public String year = "";
	public long duration = 0;
	public int playbackProgress = 0;
	public int startsFrom = 0;
	public boolean is_serial = false;
	public boolean is_episode = false;
	public int episode_parent = 0;
	public boolean full = false;
	public ArrayList<Season> seasons = new ArrayList<>();

	/**
	 * Ids of neighbouring episodes; 0 means none, which is what hasPrevSerie and hasNextSerie
	 * test.
	 */
	private int prevSerieId = 0;
	private int nextSerieId = 0;
	
	public boolean locked = false;

	public ArrayList<MediaPlayer.TrackDescription> audiotracks = new ArrayList<>();
	public int selectedTrack = 0;


	/**
	 * Missing keys fall back to defaults: mostly "", but null for iconUrl and serie_description.
	 */
	public void fillFromJson(JSONObject jFilm) {
		try {
			id = jFilm.has("id") ? jFilm.getInt("id") : 0;
			title = jFilm.has("title") ? jFilm.getString("title") : "";
			serial_name = jFilm.has("serial_title") ? jFilm.getString("serial_title") : "";
			episode_name = jFilm.has("episode_title") ? jFilm.getString("episode_title") : "";
			country = jFilm.has("country") ? jFilm.getString("country") : "";
			rating_imdb = jFilm.has("rating_imdb") ? jFilm.getString("rating_imdb") : "";
			rating_kinopoisk = jFilm.has("rating_kinopoisk") ? jFilm.getString("rating_kinopoisk") : "";
			age_rating = jFilm.has("rating") ? jFilm.getString("rating") : "";
			year = jFilm.has("year") ? jFilm.getString("year") : "";
			// A flat image_small key wins. Only when it is absent is the nested images object
			// read, and only then is iconBigUrl taken from it; each nested lookup fails on its own
			// without stopping the rest.
			iconUrl = jFilm.has("image_small") ? jFilm.getString("image_small") : null;
			if (iconUrl == null && jFilm.has("images") ) {
				try { iconUrl = jFilm.getJSONObject("images").get("small").toString(); } catch (Exception e) {e.printStackTrace();}
				try { iconBigUrl = jFilm.getJSONObject("images").get("big").toString(); } catch (Exception e) {e.printStackTrace();}
			}
			// director and actor may hold JSON array text, which getDirectorString and
			// getActorString turn into a readable list.
			if (jFilm.has("credits")) {
				JSONObject jsonObject = jFilm.getJSONObject("credits");
				director = jsonObject.has("director") ? jsonObject.getString("director") : "";
				actors = jsonObject.has("actor") ? jsonObject.getString("actor") : "";
			}
			description = jFilm.has("desc") ? jFilm.getString("desc") : "";
			serie_description = jFilm.has("desc_sub") && !jFilm.isNull("desc_sub") ? jFilm.getString("desc_sub") : null;
			// Seconds become milliseconds, so 5400 turns into 5,400,000. A missing or null value
			// gives 0.
			duration = jFilm.has("duration") && !jFilm.isNull("duration") ? jFilm.getLong("duration") * 1000 : 0;
			// Reset on every fill, discarding progress from an earlier one.
			playbackProgress = 0;
			// No lookup happens without a cache dir or a poster URL. Otherwise the cache is read
			// when no icon is loaded or iconValidTill is 0 or past, and validity is then set one
			// day ahead. Film does not override getLogoFileName, so the file name is the MD5 of
			// the full iconUrl field.
			if (!iconCacheDir.equals("") && iconUrl != null) {
				if (icon == null || iconValidTill == 0 || iconValidTill < System.currentTimeMillis()) {
					icon = getLogoFromCache(iconUrl.replaceAll(CHANNEL_REGEX, "$2"));
					iconValidTill = LOGO_EXPIRE_TIME + System.currentTimeMillis();
				}
			}

			locked = jFilm.has("locked") && jFilm.getInt("locked") == 1;
			is_serial = jFilm.has("is_serial") && jFilm.getBoolean("is_serial");
			is_episode = jFilm.has("is_episode") && jFilm.getBoolean("is_episode");
			episode_parent = (jFilm.has("parent") && !jFilm.isNull("parent") ? jFilm.getInt("parent") : 0);
			nextSerieId = (jFilm.has("next_episode") && !jFilm.isNull("next_episode") ? jFilm.getInt("next_episode") : 0);
			prevSerieId = (jFilm.has("prev_episode") && !jFilm.isNull("prev_episode") ? jFilm.getInt("prev_episode") : 0);
			// Episodes keep the list_title they already had (initially ""); everything else copies
			// title.
			list_title = is_episode ? list_title : title;
			// Only for a series: seasons are rebuilt from the "seasons" array.
			if (is_serial) fillSeriesFromJson(jFilm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getCountryString() {
		return getStringFromJSONArray(country);
	}

	public String getDirectorString() {
		return getStringFromJSONArray(director);
	}
	
	public String getActorString() {
		return getStringFromJSONArray(actors);
	}
	
	/**
	 * Accepts text that may be a JSON array: ["A","B"] becomes "A, B" and an empty array gives "".
	 * Text that is not an array, such as France, is returned unchanged.
	 */
	public String getStringFromJSONArray(String str) {
		try {
			JSONArray jArray = new JSONArray(str);
			String resString = "";
			for (int i = 0; i < jArray.length(); i++) {
				resString += (resString.equals("") ? "" : ", ") + jArray.getString(i);
			}
			return resString;
		} catch (JSONException e) {
			return str;
		}
	}
	
	public void fillSeriesFromJson(JSONObject jFilm) {
		try {
			// Cleared first. A season is appended only after all its episodes parse, so a
			// JSONException keeps the seasons before the failing one and drops the rest.
			seasons.clear();
			JSONArray jSeasonsArray = jFilm.getJSONArray("seasons");
			for (int i = 0; i < jSeasonsArray.length(); i++) {
				JSONObject jSeason = jSeasonsArray.getJSONObject(i);
				Season season = new Season();
				season.id = jSeason.getInt("id");
				season.name = jSeason.getString("title");
				
				JSONArray jSeriesArray = jSeason.getJSONArray("episodes");
				for (int j = 0; j < jSeriesArray.length(); j++) {
					JSONObject jSerie = jSeriesArray.getJSONObject(j);
					// Serie is an inner class of Season, so it must be created through a Season
					// instance.
					Season.Serie serie = season.new Serie();
					serie.id = jSerie.getInt("id");
					serie.name = jSerie.getString("title");
					serie.iconUrl = jSerie.getString("image_small");
					season.series.add(serie);
				}
				seasons.add(season);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first matching season's own list, so changes made to it change the film's data.
	 * An unknown id yields a new empty list.
	 */
	public ArrayList<Season.Serie> getSeriesOfSeasonId(int seasonId) {
		for (Season season : seasons) {
			if (season.id == seasonId) return season.series;
		}
		return new ArrayList<>();
	}

	/**
	 * Collects ids from every season with this id, in episode order. No match gives an empty list.
	 */
	public ArrayList<Integer> getSerieIdsOfSeasonId(int seasonId) {
		ArrayList<Integer> seriesIds = new ArrayList<>();
		for (Season season : seasons) {
			if (season.id == seasonId) {
				for(Season.Serie serie : season.series) {
					seriesIds.add(serie.id);
				}
			}
		}
		return seriesIds;
	}

	public boolean hasPrevSerie() {
		return getPrevSerieId() > 0;
	}

	public boolean hasNextSerie() {
		return getNextSerieId() > 0;
	}

	public int getPrevSerieId() {
		return  prevSerieId;
	}

	public int getNextSerieId() {
		return  nextSerieId;
	}

	public class Season {
		public int id;
		public String name;
		public ArrayList<Serie> series = new ArrayList<>();
		
		public class Serie extends BaseObjectWithIcon implements ObjectWithIcon {
			public int id;
			public int channelId;
			public String name;
			public boolean locked;
		}
	}
}
