/*
 * Holds one VOD genre. parent is the id of the owning VodCategory, set when that category parses
 * its genres.
 */
package com.galvalor.tv.gp.mbl.models;

public class VodGenre {
    public int id = 0;
    public String title;
    public int parent;
}
