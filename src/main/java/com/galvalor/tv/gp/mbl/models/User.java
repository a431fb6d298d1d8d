/*
 * Holds the signed-in user's session state: the auth key, current selections (channel, category,
 * video), the channel list and a local film cache. reloadChannelsList fetches the channel list
 * through the app's Volley queue and merges it into channels in response order. It drops channels
 * that are no longer returned, resyncs the categories and refreshes the auth-key expiry.
 * reloadCurrentProgramsList then fills each known channel's current-program fields. Both guard
 * against overlapping requests with a reloading flag, and both refresh the calling activity when
 * it has a matching type or else set app-wide flags for later.
 */
package com.galvalor.tv.gp.mbl.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.tv.BaseActivity;
import com.galvalor.tv.gp.mbl.tv.MenuWatchActivity;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String authKey;
    public String clientId;
    public String deviceUid;

    public String operatorName;
    public String providerLogo;
    public boolean showStandby;
    public Program currentProgram;

    public boolean isCurrentTimeshift = false;
    /**
     * Static id of the category that holds all channels. currentCategoryId falls back to it when
     * the chosen category disappears or becomes empty.
     */
    public static Integer allCategoryId = 1;
    public Integer currentCategoryId = allCategoryId;

    public Integer currentCinemaCategoryId = 0;
    public Integer currentCinemaGenreId = 0;

    public Integer currentChannelId = 0;
    public Integer currentVideoId = 0;
    public Film currentVideo = null;

    public ArrayList<Channel> channels = new ArrayList<>();
    public ArrayList<Film> localFilmCache = new ArrayList<>();
    public static Bitmap defaultNoLogoIcon = null;

    /**
     * Set while a channel-list request is in flight, so non-forced calls don't issue a second one;
     * every response and error path clears it.
     */
    private boolean channelsAreReloading = false;
    private boolean programsAreReloading = false;
    /**
     * Wall-clock time in ms until which the channel list counts as fresh. It is set to now +
     * CHANNELS_TTL only after a successful reload, so after an error the next call retries.
     */
    long channelListExpire = 0;
    /**
     * One minute: 1 * 60 * 1000 = 60,000 ms.
     */
    static final long CHANNELS_TTL = 1 * 60 * 1000;

    /**
     * Successful reloads extend the auth-key expiry only when this is true.
     */
    public boolean valid = false;

    /**
     * Linear scan that returns null when no channel has the id, so getCurrentChannel can also
     * return null.
     */
    public Channel getChannelById(Integer id) {
        for (Channel channel : channels) {
            if (channel.id == id){
                return channel;
            }
        }
        return null;
    }

    public Channel getCurrentChannel() {
        return getChannelById(currentChannelId);
    }

    /**
     * Ids as strings. reloadChannelsList takes this as a snapshot and strikes off each id the
     * server returns, which leaves the ids to delete.
     */
    public ArrayList<String> getAllChannelIds() {
        ArrayList<String> result = new ArrayList<>();
        for (Channel channel : channels) {
            result.add(channel.id + "");
        }
        return result;
    }

    public void loadChannelList() {

    }

    /**
     * The expiry is stored app-wide in Moovi as epoch ms. authkeyTTL is multiplied by 1000, so it
     * is in seconds: a TTL of 600 puts the expiry 600,000 ms from now.
     */
    public void refreshAuthkeyExpire() {
        Moovi.authkeyExpireTime = (new Date()).getTime() + Moovi.authkeyTTL * 1000;
    }

    /**
     * True only while the current time is before the shared expiry set by refreshAuthkeyExpire.
     */
    public boolean isAuthkeyValid() {
        return Moovi.authkeyExpireTime > (new Date()).getTime();
    }

    public void reloadChannelsList(Context context, IconFragment fragment, boolean force) {
        // A non-forced call returns at once while a request is running or the list is still within
        // CHANNELS_TTL of the last success. force skips both checks, even when a request is
        // already running.
        if (!force && (channelsAreReloading || channelListExpire > System.currentTimeMillis())) {
            return;
        }
        channelsAreReloading = true;

        HashMap<String,String> argums = new HashMap<>();
        // client_id comes from Moovi.mooviLogin, not from the clientId field. full=1 is added only
        // when Moovi.showForbiddenContent is 1.
        argums.put("client_id", Moovi.mooviLogin);
        argums.put("authkey", authKey);
        if (Moovi.showForbiddenContent == 1) {
            argums.put("full", "1");
        }
        String url = Moovi.getApiUrl("channel/list", argums);

        MyJsonObjectRequest channelRequest = new MyJsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    try {
                        Log.d("MOOVI", "Response: " + json.toString());
                        Moovi mApp = (Moovi) context.getApplicationContext();
                        // An error_description in the body marks a failed request. Codes that
                        // Moovi.isErrorCritical accepts trigger a re-login, which needs context to
                        // be an Activity (a failure there is caught). Other errors are shown as a
                        // toast.
                        if (json.has("error_description")) {
                            channelsAreReloading = false;
                            if (Moovi.isErrorCritical(json.getInt("error"))) {
                                try {
                                    mApp.reLogin((Activity)context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(context, json.getString("error_description"), Toast.LENGTH_LONG).show();
                            }
                            Log.d("MOOVI", json.getString("error_description"));
                        } else {

                            // Snapshot taken before the merge. Ids found in the response are
                            // removed from it, so whatever remains are the channels to delete.
                            ArrayList<String> oldChannels = getAllChannelIds();

                            Boolean needReloadPlayer = false;
                            // Defaults to true, so the later lock check never closes the player
                            // when there was no current channel before the reload.
                            Boolean isChannelLocked = true;
                            if (mApp.getCurrentUser().getCurrentChannel() != null) {
                                isChannelLocked = mApp.getCurrentUser().getCurrentChannel().locked;
                            }

                            JSONArray channels = json.getJSONArray("channels");
                            // Counts channels dropped by parental control, so the insertion index
                            // (index - skipped) follows response order among the kept channels.
                            // For example, if the first of three entries is restricted and the
                            // second is new, the new channel goes to position 0.
                            int skipped = 0;
                            for (int index = 0; index < channels.length(); index++) {
                                // Each entry is parsed in its own try block, so one malformed
                                // channel is logged and skipped without aborting the rest.
                                try {
                                    JSONObject channelJSON = channels.getJSONObject(index);

                                    int channelId = channelJSON.getInt("id");
                                    // With parental control on, channels whose parent_control is
                                    // 18 or more are skipped before they are struck from
                                    // oldChannels. An existing channel that becomes restricted is
                                    // therefore deleted in the removal loop below.
                                    if (mApp.hasParentalControl() && (channelJSON.getInt("parent_control") >= 18)) {
                                        skipped++;
                                        continue;
                                    }
                                    Channel currentChannel = getChannelById(channelId);
                                    // A new channel gets its logo size from dimension resources
                                    // before it is filled. It is then inserted at its response
                                    // position and marks the list as changed.
                                    if (currentChannel == null) {
                                        currentChannel = new Channel();
                                        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.channel_logo_width);
                                        int iconHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_logo_height);
                                        currentChannel.setIconSize(iconWidth, iconHeight);
                                        mApp.getCurrentUser().channels.add(index - skipped, currentChannel);
                                        needReloadPlayer = true;
                                    } else {
                                        oldChannels.remove(Integer.toString(channelId));
                                    }
                                    // The cache directory is set before fillFromJson, so it is
                                    // already in place when the channel is filled. The selected
                                    // track and callback fragment are applied afterwards, to new
                                    // and existing channels alike.
                                    if (Moovi.useArchiveIcons) {
                                        currentChannel.iconCacheDir = context.getCacheDir().toString();
                                    }
                                    currentChannel.fillFromJson(channelJSON);
                                    currentChannel.selectedTrack = mApp.getChannelTrackFromCache(currentChannel.id);
                                    currentChannel.setCallbackFragment(fragment);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Removes the channels the server no longer returns. If a TvActivity
                            // is showing the removed current channel, that activity is finished.
                            for (String id : oldChannels) {
                                Channel toDel = mApp.getCurrentUser().getChannelById(Integer.parseInt(id));
                                Log.d("MOOVI", "Remove channel " + toDel.name );
                                mApp.getCurrentUser().channels.remove(toDel);
                                needReloadPlayer = true;

                                try {
                                    if ((context instanceof TvActivity) && (Integer.parseInt(id) == mApp.getCurrentUser().currentChannelId)) {
                                        ((Activity)context).finish();
                                    }
                                } catch (Exception e)  {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                if (context instanceof TvActivity) {
                                    Channel currentChannel = mApp.getCurrentUser().getCurrentChannel();
                                    // Finishes the TvActivity only when the current channel was
                                    // unlocked before this reload and is locked now.
                                    if ((!isChannelLocked) && (currentChannel.locked)) {
                                        ((Activity) context).finish();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The favorites category is rebuilt from the app's favorites; every
                            // other category is synced to the merged channel list.
                            for (Category category : mApp.categories) {
                                if (category.id == Category.FAVORITE_CATEGORY_ID) {
                                    category.fillWithFavorites(mApp);
                                    continue;
                                }
                                category.syncCategoryChannels(mApp.getCurrentUser().channels);
                            }
                            // Falls back to the all-channels category when the current one no
                            // longer exists or has no channels left.
                            Category category = mApp.getCategoryById(currentCategoryId);
                            if ((category == null) || (category.channelsIds.size() == 0)) {
                                currentCategoryId = allCategoryId;
                            }

                            // An open ChannelsActivity reloads its categories now. Otherwise the
                            // rebuildCategoryList flag defers the rebuild to its next reader.
                            if (context instanceof ChannelsActivity) {
                                ((ChannelsActivity)context).reloadCategories();
                            } else {
                                mApp.rebuildCategoryList = true;
                            }
                            // Any added or removed channel triggers a single channels_changed
                            // toast, however many channels changed.
                            if (needReloadPlayer) {
                                Toast.makeText(context, context.getString(R.string.channels_changed), Toast.LENGTH_LONG).show();
                            }

                            // On success the guard is cleared and the CHANNELS_TTL freshness
                            // window starts, so non-forced calls within the next minute return
                            // early.
                            channelsAreReloading = false;
                            channelListExpire = System.currentTimeMillis() + User.CHANNELS_TTL;

                            User user = mApp.getCurrentUser();
                            if (user != null && user.valid) {
                                user.refreshAuthkeyExpire();
                            }

                            // The menu block flag is set when tariff_options is present and lacks
                            // the checked substring. It is cleared otherwise, including when
                            // tariff_options is absent. Only a change re-inits the drawer and
                            // either reloads the watch menu or flags it for reload.
                            Boolean oldMegogoBlock = Moovi.blockMegogoMenu;
                            if (json.has("tariff_options") && !json.getString("tariff_options").contains("megogo")) {
                                Moovi.blockMegogoMenu = true;
                            } else {
                                Moovi.blockMegogoMenu = false;
                            }
                            if (oldMegogoBlock != Moovi.blockMegogoMenu) {
                                if (context instanceof BaseActivity) {
                                    try {
                                        ((BaseActivity) context).initDrawer();
                                    } catch (Exception e) {
                                    }
                                }
                                if (context instanceof MenuWatchActivity) {
                                    ((MenuWatchActivity) context).reloadMenuData();
                                } else {
                                    Moovi.needToReloadWatchList = true;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error anywhere in the handler clears the guard but leaves the
                        // expiry unchanged, so the next call retries; merge steps already done
                        // stay applied.
                        channelsAreReloading = false;
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError errorMessage) {
                    // Network failures also clear the guard. Any exception from showing the toast
                    // is swallowed.
                    channelsAreReloading = false;
                    try {
                        Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
            }
        );

        ((Moovi)context.getApplicationContext()).getVolleyQueue().add(channelRequest);
    }

    public void reloadCurrentProgramsList(Context context, IconFragment fragment, boolean force) {
        // Only the in-flight flag guards this call. After a success the flag stays set for another
        // minute (see the Timer below), which limits non-forced reloads to one per minute.
        if (!force && programsAreReloading) {
            return;
        }
        programsAreReloading = true;

        HashMap<String,String> argums = new HashMap<>();
        argums.put("client_id", Moovi.mooviLogin);
        argums.put("authkey", authKey);
        // Current time in epoch seconds, matching the server's second-based timestamps.
        argums.put("starttime", Long.toString(System.currentTimeMillis() / 1000) );
        String url = Moovi.getApiUrl("program/listcurrent", argums);

        MyJsonObjectRequest channelRequest = new MyJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            Log.d("MOOVI", "Response: " + json.toString());
                            Moovi mApp = (Moovi) context.getApplicationContext();
                            if (json.has("error_description")) {
                                programsAreReloading = false;
                                if (Moovi.isErrorCritical(json.getInt("error"))) {
                                    try {
                                        mApp.reLogin((Activity)context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(context, json.getString("error_description"), Toast.LENGTH_LONG).show();
                                }
                                Log.d("MOOVI", json.getString("error_description"));
                            } else {
                                // Each entry's channel_id is matched to a loaded channel. Entries
                                // for unknown channels are ignored, and a malformed entry is
                                // logged without stopping the loop.
                                JSONArray jsonPrograms = json.getJSONArray("programs");
                                for (int index = 0; index < jsonPrograms.length(); index++) {
                                    try {
                                        JSONObject programJSON = jsonPrograms.getJSONObject(index);
                                        int channelId = programJSON.getInt("channel_id");

                                        Channel channel = getChannelById(channelId);
                                        if (channel != null) {
                                            try {
                                                channel.program_name = programJSON.getString("program_name");
                                                channel.program_begin_time = new Date(1000L * programJSON.getLong("program_begin_time"));
                                                channel.program_end_time = new Date(1000L * programJSON.getLong("program_end_time"));
                                                // Duration in seconds, taken from the raw values,
                                                // while begin and end become Dates via seconds *
                                                // 1000. For example, begin 100 and end 1900 give
                                                // 1800.
                                                channel.program_duration = programJSON.getInt("program_end_time") - programJSON.getInt("program_begin_time");
                                            } catch (Exception e) {
                                                // If any program field is missing, all of the
                                                // channel's current-program fields are cleared
                                                // together and hasRecord is reset, so no
                                                // half-updated program remains.
                                                channel.program_name = null;
                                                channel.program_begin_time = null;
                                                channel.program_end_time = null;
                                                channel.program_duration = 0;
                                                channel.hasRecord = false;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Only an open ChannelsActivity is refreshed here; other screens
                                // see the new fields on their next read.
                                if (context instanceof ChannelsActivity) {
                                    ((ChannelsActivity)context).reloadChannels();
                                }

                                // The guard is released by a Timer thread after the delay rather
                                // than here, which keeps non-forced calls out for that minute
                                // after success.
                                Timer t = new Timer();
                                t.schedule(new TimerTask() {
                                               @Override
                                               public void run() {
                                                   programsAreReloading = false;
                                               }
                                           },
                                //Delay before the reload lock is released (in milliseconds)
                                        60 * 1000);

                                // Same auth-key expiry refresh as the channel reload, and likewise
                                // only for a valid user.
                                User user = mApp.getCurrentUser();
                                if (user != null && user.valid) {
                                    user.refreshAuthkeyExpire();
                                }
                            }
                        } catch (JSONException e) {
                            // JSON errors and network errors clear the guard at once, so a retry
                            // is allowed immediately, unlike after success.
                            programsAreReloading = false;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errorMessage) {
                        programsAreReloading = false;
                        try {
                            Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    }
                }
        );

        ((Moovi)context.getApplicationContext()).getVolleyQueue().add(channelRequest);
    }

    /**
     * Linear search of the local cache; returns null when the film was never cached.
     */
    public Film getVideoById(int id) {
        for(Film video : localFilmCache) {
            if (video.id == id) {
                return video;
            }
        }
        return null;
    }

    /**
     * Replaces an entry with the same id in place, keeping its position, or else appends. Ids stay
     * unique as long as films are added only through this method.
     */
    public void addFilmToCache(Film newFilm) {
        for (int i = 0; i < localFilmCache.size(); i++) {
            if (localFilmCache.get(i).id == newFilm.id) {
                localFilmCache.set(i, newFilm);
                return;
            }
        }
        localFilmCache.add(newFilm);
    }
}
