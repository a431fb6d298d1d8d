/*
 * Plain record for one entry of the user's content list, either a film (isVod, filmId) or a
 * channel program (id, channel, start and end times). Its public fields are set by callers.
 */
package com.galvalor.tv.gp.mbl.models;

import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import java.util.Date;

public class MycontentRecord extends BaseObjectWithIcon implements ObjectWithIcon {
    public int id = 0;
    public boolean isVod = false;
    public boolean isChannel = false;
    public boolean isFavorite = false;

    public int filmId = 0;
    public String name = "";
    public String fullDescription = "";
    public String description = "";
    public Date timeStart = null;
    public Date timeEnd = null;
    public int playTime = 0;
    public Channel channel = null;

    @Override
    public String toString() {
        // isVod picks the film format. The program format reads channel.id, so channel must be set
        // for non-VOD records.
        if (isVod) {
            return "Film " + filmId + "; name " + name + "; playTime = " + playTime;
        } else {
            return "Program " + id + "; channel " + channel.id + "; startTime = " + timeStart + "; playTime = " + playTime + "; fullDescription = " + fullDescription;
        }
    }
}
