/*
 * Models a VOD category with its genres, parsed from JSON; each genre records the category id as
 * its parent.
 */
package com.galvalor.tv.gp.mbl.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodCategory {
    public int id = 0;
    public String title;
    public ArrayList<VodGenre> genres = new ArrayList<>();

    /**
     * Replaces genres with a fresh list on each call. A malformed genre stops the loop, leaving
     * the genres read so far.
     */
    public void fillFromJson(JSONObject json) {
        try {
            id = json.getInt("id");
            title = json.getString("title");

            genres = new ArrayList<>();
            JSONArray genresJSON = json.getJSONArray("genres");
            for (int i = 0; i< genresJSON.length(); i++){
                JSONObject genreJSON = genresJSON.getJSONObject(i);

                VodGenre genre = new VodGenre();
                genre.id = genreJSON.getInt("id");
                genre.title = genreJSON.getString("title");
                genre.parent = id;
                genres.add(genre);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the title followed by the id in parentheses, e.g. "Kids (3)".
     */
    public String toString() {
        return title + " (" + id + ")";
    }

    private VodGenre allGenre() {
        VodGenre all = new VodGenre();
        all.id = 0;
        all.title = "Все";
        return all;
    }
}
