/*
 * Models one broadcast program of a channel, filled either from a keyed JSON object (fillFromJson)
 * or from a compact positional JSON array (fillFromArray). Both set start and end first and then
 * derive the duration in seconds through setDuration. Country and credits may arrive as JSON array
 * text, which the get*String helpers flatten into comma-separated text. Seasons and their series
 * are nested inner classes, looked up by season id. fillFromArray copies hasRecord from the linked
 * channel, so setChannel must be called before it.
 */
package com.galvalor.tv.gp.mbl.models;

import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program extends BaseObjectWithIcon implements ObjectWithIcon {

    public int id = 0;
    public String name;
    public String subtitle = null;
    public String description;
    public String fullDescription;
    public int timeShift = 0;
    /**
     * Length in seconds, derived from timeStart and timeEnd by setDuration; it stays 0 until both
     * are set.
     */
    public int duration;
    public Date timeStart;
    public Date timeEnd;

    public String rating_imdb = "";
    public String rating_kinopoisk = "";
    public String age_rating = "";
    public String country = "";
    public String director = "";
    public String actors = "";
    public String year = "";

    public boolean hasRecord = false;
    public Channel channel = null;

    /**
     * Inner (non-static) class, so each Season needs an enclosing Program instance.
     */
    public class Season {
        public int id;
        public String name;

        /**
         * Inner class of Season, so creating one needs a Season instance, e.g. season.new Serie().
         */
        public class Serie extends BaseObjectWithIcon implements ObjectWithIcon {
            public int id;
            public String name;
            public int channelId;
            public long startTime;
            public boolean locked;
            public boolean hasRecord = false;
        }

        public ArrayList<Serie> series = new ArrayList<>();
    }

    public ArrayList<Season> seasons = new ArrayList<>();

    /**
     * Accepts two key sets for the same data (title or name, begin_time or time_start, desc or
     * description, desc_large or full_description). Required keys throw; the catch logs it, and
     * every field after the failing one keeps its previous value.
     */
    public void fillFromJson(JSONObject json) {
        try {
            id = json.has("id") ? json.getInt("id") : 0;
            name = json.getString(json.has("title") ? "title" : "name");
            subtitle = json.has("subtitle") ? json.getString("subtitle") : null;
            // Timestamps arrive in epoch seconds and are multiplied by 1000 into Date
            // milliseconds; setDuration must run after both are set.
            timeStart = new Date(json.getLong(json.has("begin_time") ? "begin_time" : "time_start") * 1000);
            timeEnd = new Date(json.getLong(json.has("end_time") ? "end_time" : "time_end") * 1000);
            setDuration();

            description = json.has("desc") ? json.getString("desc") : json.getString("description");
            fullDescription = json.has("desc_large") ? json.getString("desc_large") : json.getString("full_description");
            // True only when has_record is present and equals 1.
            hasRecord = json.has("has_record") && json.getInt("has_record") == 1;

            // rating is required and stored as text, so a missing rating ends the fill here and
            // leaves the ratings, year, country and icon URLs unset.
            age_rating = json.getInt("rating") + "";
            rating_imdb = json.has("rating_imdb") ? json.getString("rating_imdb") : "";
            rating_kinopoisk = json.has("rating_kinopoisk") ? json.getString("rating_kinopoisk") : "";
            year = json.has("year") ? json.getString("year") : "";
            country = json.has("country") ? json.getString("country") : "";
            iconUrl =  json.has("image_small") ? json.getString("image_small") : "";

            // An images object overrides image_small. small and big are read in separate try
            // blocks, so a missing one does not stop the other.
            if (json.has("images")) {
                try {
                    iconUrl = json.getJSONObject("images").get("small").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    iconBigUrl = json.getJSONObject("images").get("big").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If credits is present but is not an object, optJSONObject returns null and director
            // and actors keep their earlier values.
            if (json.has("credits")) {
                JSONObject credits = json.optJSONObject("credits");
                if (credits != null) {
                    director = credits.has("director") ? credits.getString("director") : "";
                    actors = credits.has("actor") ? credits.getString("actor") : "";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compact positional form: [id, name, start seconds, end seconds, rating]. The descriptions
     * are cleared because the array carries none.
     */
    public void fillFromArray(JSONArray json) {
        try {
            id = json.getInt(0);
            name = json.getString(1);
            timeStart = new Date(json.getInt(2) * 1000L);
            timeEnd = new Date(json.getInt(3) *1000L);
            setDuration();

            description = "";
            fullDescription = "";
            // Copies hasRecord from the linked channel, so setChannel must be called before this;
            // without a channel it is false.
            hasRecord = (channel==null ? false : channel.hasRecord);

            age_rating = json.getInt(4) + "";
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
     * Turns JSON array text into comma-joined items, e.g. ["A","B"] gives "A, B". Text that does
     * not parse as an array, such as a plain name, is returned unchanged.
     */
    public String getStringFromJSONArray(String source) {
        try {
            JSONArray arr = new JSONArray(source);
            String result = "";
            for (int i=0; i < arr.length(); i++) {
                result += ((result.equals("")) ? "" : ", ") + arr.getString(i);
            }
            return result;
        } catch (JSONException e) {
            return source;
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Returns the first matching season's own list, so changes to it change the season. An unknown
     * id yields a new empty list.
     */
    public ArrayList<Season.Serie> getSeriesOfSeasonId(int seasonId) {
        for (Season season : seasons) {
            if (season.id == seasonId) {
                return season.series;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Unlike getSeriesOfSeasonId, this collects ids from every season with that id into a fresh
     * list.
     */
    public ArrayList<Integer> getSerieIdsOfSeasonId(int seasonId) {
        ArrayList<Integer> result = new ArrayList<>();
        for (Season season : seasons) {
            if (season.id == seasonId) {
                for (Season.Serie serie : season.series) {
                    result.add(serie.id);
                }
            }
        }
        return result;
    }

    public void setDuration() {
        if ((timeEnd!=null) && (timeStart!=null)) {
            // Converts milliseconds to seconds: start 1,000 s and end 4,600 s give 3,600. Duration
            // is left unchanged when either time is null.
            duration = (int) ((timeEnd.getTime() - timeStart.getTime())/1000);
        }
    }
}
