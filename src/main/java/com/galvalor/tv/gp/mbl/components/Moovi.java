/*
 * Keeps the app-wide state of the IPTV client and the calls that keep it in step with the server.
 * Preferences hold login data, the parental PIN, settings URL pools, per-item track choices and
 * the last playback state. Screens use the static and instance fields as shared state. My-content
 * methods change the static timeshift and favorites lists at once, then send a GET to the API
 * built by buildUrl. Three CountDownTimers, started by setIntervalTimers after a valid user is
 * set, poll for settings, authkey renewal and channel changes through timerContext. Sensor
 * callbacks release a locked screen orientation once the device tilts far enough.
 */
package com.galvalor.tv.gp.mbl.components;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.models.Category;
import com.galvalor.tv.gp.mbl.models.MycontentRecord;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.User;
import com.galvalor.tv.gp.mbl.tv.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process, so its instance fields act as process-wide state next to
 * the statics. It gets accelerometer and magnetometer events because onCreate registers it as a
 * sensor listener.
 */
public class Moovi extends Application implements SensorEventListener {

	/**
	 * Opened in onCreate; every store and get method and every startFrom check reads or writes
	 * this one preferences file.
	 */
	public SharedPreferences sharedCache;
	/**
	 * Empty string means no PIN is set, which is what hasParentalControl tests for.
	 */
	public String parentalPin;
	/**
	 * Context handed to the timer-driven requests; while it is null every tick does nothing, but
	 * the timers keep counting.
	 */
	Context timerContext;
	/**
	 * Each timer field stays non-null after it is cancelled, so setIntervalTimers will not start
	 * it again; call the start method to restart it.
	 */
	CountDownTimer settingsGetTimer;
	CountDownTimer channelChangesTimer;
	CountDownTimer authkeyRenewTimer;

	/**
	 * Content types written to the last-state cache; 0 means no saved state, so no startFrom check
	 * matches.
	 */
	public static final int TYPE_TV = 1;
	public static final int TYPE_VOD = 2;

	public static final String VOLLEY_TAG = "VolleyTag";
	public static final String TAG = "MOOVI";
	public static final String apiKey = "YOUR_API_KEY";

	/**
	 * Name of the preferences file; the constants below are keys inside it.
	 */
	public static final String mooviCache = "com.galvalor.tv.gp.mbl.tv.cache.";
	public static final String mooviPasswordCache = "passwd";
	public static final String mooviSettingsUrlPoolCache = "settingsUrlPool";
	public static final String mooviSettingsUrlPoolBlackListCache = "settingsUrlPoolBlackList";
	public static final String mooviCachedUUID = "mooviCachedUUID";
	public static final String mooviLoginCache = "login";
	public static final String mooviShowLockedContent = "showLockedContent";
	public static final String mooviVideoAspect = "videoAspect";
	public static final String mooviLanguageLocale = "languageLocale";
	public static final String mooviLastTimeshift = "lastTimeshiftPlaytime";
	public static final String mooviParentalPin = "parentalPin";
	public static final String mooviContentType = "mooviContentType";
	public static final String mooviStateObjectId = "mooviStateObjectId";
	public static final String mooviStatePaused = "mooviStatePaused";
	public static final String mooviProgramStartTime = "mooviProgramStartTime";
	public static final String mooviPlayTime = "mooviPlayTime";

	public static final String mooviFavorites = "mooviFavorites";
	public static final String mooviFilmFavorites = "mooviFilmFavorites";
	/**
	 * Key template; "{ID}" is replaced by the id, so channel 42 uses the key mooviChannel42Track.
	 */
	public static final String mooviChannelTrack = "mooviChannel{ID}Track";
	public static final String mooviFilmTrack = "mooviFilm{ID}Track";

	/**
	 * Created lazily by getVolleyQueue and dropped by clearVolleyQueue.
	 */
	private RequestQueue mVolleyQueue = null;

	/**
	 * Base URLs that settingsGet may replace with server values; method names are appended to them
	 * directly, so each ends with a slash.
	 */
	public static String apiHost = "http://api.iptv-service.example/tvmiddleware/api/";
	public static String cinemaHost = "http://api.iptv-service.example/api/v1.0/";
	public static String searchHost = "http://api.iptv-service.example/tvmiddleware/api/";

	/**
	 * URLs from the server's settings_url_pool, saved as a JSON array and read back in onCreate;
	 * settingsGet tries them before the defaults.
	 */
	public static ArrayList<String> settingsUrlPool =  new ArrayList<String>();
	/**
	 * URLs whose request failed; settingsGet skips them until every candidate has failed, then
	 * clears the list.
	 */
	public static ArrayList<String> settingsUrlPoolBlackList =  new ArrayList<String>();
	/**
	 * Always added after the server-supplied pool, so there is always at least one URL to try.
	 */
	public static String[] defaultSettingsUrlPool = {
		"http://api.iptv-service.example/tvmiddleware/api/settings/get?saturn=1",
	};

	public static long authkeyExpireTime = 0;
	public static long authkeyTTL = 780;
	/**
	 * Intervals are in seconds; the timers multiply by 1000, so 60 * 5 gives ticks every 300,000
	 * ms. settingsGet may overwrite them.
	 */
	public static int authkeyRenewInterval = 60 * 5;
	public static int messageCheckInterval = 60 * 30;
	public static int getSettingsInterval = 60 * 15;
	public static int channelChangesInterval = 60 * 10;
	public static final int channelReloadTimeout = 3000;
	public static final int DEFAULT_VALID_TIME = 600;

	public static String RUS = "ru";
	public static String ENG = "en";
	public static String languageLocale;
	public static boolean useArchiveIcons = true;
	public static boolean needToResetOrientation = false;
	public static boolean orientationLocked = false;
	/**
	 * When this is 1, my-content requests add full=1; it is read from and saved to preferences,
	 * with 2 as the default.
	 */
	public static int showForbiddenContent = 2;
	public static boolean blockLockedSettings = false;
	public static boolean blockMegogoMenu = false;
	public static boolean lastPinOk = false;
	public static boolean needToReloadWatchList = false;
	public static String mooviLogin = "";
	public static String mooviPassword = "";
	public static boolean useWideScreen = false;
	public static double minTabletDiagonal = 7;
	/**
	 * Client-side copies of the server's paused-media and favorites lists; they are changed before
	 * the server replies and replaced when fillMyContentList gets a response.
	 */
	public static ArrayList<MycontentRecord> timeshiftRecords = new ArrayList<MycontentRecord>();
	public static ArrayList<MycontentRecord> favoritesRecords = new ArrayList<MycontentRecord>();
	public static String appVersion = null;

	/**
	 * Ids stored as strings so contains("" + id) can test membership; both arrays are rebuilt from
	 * favoritesRecords only.
	 */
	public ArrayList<String> favoritesArray = new ArrayList<String>();
	public ArrayList<String> filmFavoritesArray = new ArrayList<String>();

	User mUser;
	public ArrayList<Category> categories = new ArrayList<Category>();
	public Map<String, ArrayList<Program>> dayProgramsCache = new HashMap<String, ArrayList<Program>>();
	public Map<String, ArrayList<Program>> channelProgramsCache = new HashMap<String, ArrayList<Program>>();
	/**
	 * Only set to true in this class, by rebuildFavoriteArrays; other code must read and clear
	 * them.
	 */
	public boolean rebuildFavoritesList = false;
	public boolean rebuildCategoryList = false;

	SensorManager sensorManager;
	private float rotationMatrix[] = new float[9];
	private float accelData[] = new float[9];
	private float magnetData[] = new float[9];
	private float OrientationData[] = new float[9];
	private float remappedRotationMatrix[] = new float[9];
	/**
	 * 1000 means "no reference pitch yet"; a rounded pitch from getOrientation is always within
	 * ±180 degrees, so it can never equal this value.
	 */
	private long mFirstDegree = 1000;

	long lastTimeshiftPlayTime = 0;
	int videoAspect = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// Static fields are filled from preferences here, so buildUrl needs onCreate to have run
		// first, because languageLocale must not be null.
		sharedCache = getSharedPreferences(mooviCache, Context.MODE_PRIVATE);
		mooviLogin = sharedCache.getString(mooviLoginCache, "");
		mooviPassword = sharedCache.getString(mooviPasswordCache, "");
		videoAspect = sharedCache.getInt(mooviVideoAspect, 0);
		parentalPin = sharedCache.getString(mooviParentalPin, "");
		showForbiddenContent = sharedCache.getInt(mooviShowLockedContent, 2);
		lastTimeshiftPlayTime = sharedCache.getLong(mooviLastTimeshift, 0);
		languageLocale = sharedCache.getString(mooviLanguageLocale, ENG);

		// An empty or corrupt value leaves an empty pool; on a parse error the entries read before
		// the bad one stay in the pool.
		String settingsUrlPoolJson = sharedCache.getString(mooviSettingsUrlPoolCache, "[]");
		settingsUrlPool = new ArrayList<String>();
		try {
			JSONArray itemsArray = new JSONArray(settingsUrlPoolJson);
			for (int i = 0; i < itemsArray.length(); i++) {
				settingsUrlPool.add(itemsArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String settingsUrlPoolBlackListJson = sharedCache.getString(mooviSettingsUrlPoolBlackListCache, "[]");
		settingsUrlPoolBlackList = new ArrayList<String>();
		try {
			JSONArray itemsArray = new JSONArray(settingsUrlPoolBlackListJson);
			for (int i = 0; i < itemsArray.length(); i++) {
				settingsUrlPoolBlackList.add(itemsArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Both sensors are needed because getRotationMatrix combines gravity and magnetic
		// readings.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The newest sample is stored first, so the matrix below always uses the latest reading of
		// each sensor.
		loadNewSensorData(event);
		// No orientation math runs unless another part of the app has set orientationLocked.
		if (Moovi.orientationLocked) {

			// Create rotation Matrix
			SensorManager.getRotationMatrix(rotationMatrix, null, accelData,
					magnetData);

			// AXIS_X and AXIS_Y keep the device's own axes, so this copies the matrix unchanged
			// into remappedRotationMatrix.
			SensorManager.remapCoordinateSystem(rotationMatrix,
					SensorManager.AXIS_X, SensorManager.AXIS_Y,
					remappedRotationMatrix);

			// Get the orientation of the phone
			SensorManager.getOrientation(remappedRotationMatrix, OrientationData);

			// Remember the first pitch; unlock once the device tilts more than 40 degrees from it
			if (mFirstDegree == 1000) {
				mFirstDegree = Math.round(Math
						.toDegrees(OrientationData[1]));
			} else {
				// OrientationData[1] is the pitch in radians. Example: reference 10 and a new
				// reading of 55 differ by 45, more than 40, so the lock is released and
				// needToResetOrientation asks other code to reapply the orientation.
				if (Math.abs(mFirstDegree - Math.round(Math
						.toDegrees(OrientationData[1]))) > 40) {
					needToResetOrientation = true;
					orientationLocked = false;
					mFirstDegree = 1000;
					Log.d(TAG, "Config Reset lock");
				}
			}

		}
	}

	/**
	 * Each event carries only one sensor's values, so the other array keeps its last sample. The
	 * values are cloned because the framework may reuse the event's array.
	 */
	private void loadNewSensorData(SensorEvent event) {
		final int type = event.sensor.getType();
		if (type == Sensor.TYPE_ACCELEROMETER) {
			accelData = event.values.clone();
		}

		if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetData = event.values.clone();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "Config onSensorChanged");
	}

	/**
	 * Builds a record from the program now playing. It does nothing when no user or program is
	 * set.
	 */
	public void addMyContentTvRecord(final Context context, int startTime, boolean favorite) {
		if (mUser == null || mUser.currentProgram == null) return;

		MycontentRecord record = new MycontentRecord();
		record.isVod = false;
		record.isFavorite = favorite;
		// A start time of 0 marks a favorite of the whole channel; any other value is a program or
		// timeshift position.
		record.isChannel = startTime == 0;
		record.channel = mUser.getChannelById(mUser.currentChannelId);
		record.timeStart = mUser.currentProgram.timeStart;
		record.timeEnd = mUser.currentProgram.timeEnd;
		record.name = mUser.currentProgram.name;
		record.description = mUser.currentProgram.description;
		record.fullDescription = mUser.currentProgram.fullDescription;
		// Favorites never keep a play position.
		record.playTime = favorite ? 0 : startTime;

		// The list is updated and the request sent before the toast, so the message shows even if
		// the server later fails.
		addTimeshiftRecordToApi(context, record, favorite);
		int resource = favorite ? R.string.favorite_saved : R.string.record_saved;
		Toast.makeText(context, context.getString(resource), Toast.LENGTH_LONG).show();
	}

	public void addMyContentFilmRecord(final Context context, int playTime, boolean favorite) {
		if (mUser == null || mUser.currentVideo == null) return;

		MycontentRecord record = new MycontentRecord();
		record.isVod = true;
		record.isFavorite = favorite;
		record.filmId = mUser.currentVideo.id;
		record.name = mUser.currentVideo.title;
		record.description = mUser.currentVideo.description;
		record.playTime = favorite ? 0 : playTime;
		record.icon = mUser.currentVideo.icon;

		addTimeshiftRecordToApi(context, record, favorite);
		int resource = favorite ? R.string.favorite_saved : R.string.record_saved;
		Toast.makeText(context, resource, Toast.LENGTH_LONG).show();
	}

	/**
	 * Loads the paused-media or favorites list from the server and replaces the matching static
	 * list. On success it runs callback; on an error reply, a parse error or a network error it
	 * runs error. Both may be null.
	 */
	public void fillMyContentList(final Runnable callback, final Runnable error, final boolean favorite) {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("client_id", mooviLogin);
		postParams.put("authkey", getCurrentUser().authKey);
		// Only mode 1 adds full=1 to the request.
		if (showForbiddenContent == 1) {
			postParams.put("full", "1");
		}

		String method = "paused_media";
		if (favorite) {
			method = "favorites";
		}
		method += "/get";
		String url = getApiUrl(method, postParams);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, "Response: " + response.toString());
					// Any reply with error_description counts as failure, and the list is left as
					// it was.
					if (response.has("error_description")) {
						if (error != null) {
							error.run();
						}
					} else {
						// The list is cleared only once a valid reply has arrived, so a failed
						// request keeps the old entries.
						if (favorite) {
							favoritesRecords.clear();
						} else {
							timeshiftRecords.clear();
						}
						JSONArray dataArray = response.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							MycontentRecord record = new MycontentRecord();
							record.isFavorite = favorite;
							if (favorite) {
								// fav_type "film" gives a VOD favorite and "channel" a
								// whole-channel favorite. Any other value is treated as a single
								// program on a channel.
								record.isVod = dataObj.getString("fav_type").equals("film");
								record.isChannel = dataObj.getString("fav_type").equals("channel");
								if (record.isVod) {
									record.name = dataObj.getString("name");
									record.filmId = dataObj.getInt("film_id");
									record.description = dataObj.getString("info");
									record.iconUrl = dataObj.getString("icon");
								} else if (record.isChannel) {
									record.channel = getCurrentUser().getChannelById(dataObj.getInt("channel_id"));
									// Entries whose channel is not in the current user's channel
									// list are dropped, so later code can rely on record.channel
									// being set for non-VOD records.
									if (record.channel == null) continue;
									record.timeStart = record.channel.program_begin_time;
									record.timeEnd = record.channel.program_end_time;
									record.name = record.channel.program_name;
									record.description = record.channel.program_name;
								} else {
									record.channel = getCurrentUser().getChannelById(dataObj.getInt("channel_id"));
									if (record.channel == null) continue;
									// Server times are Unix seconds; multiplying by 1000 gives the
									// milliseconds that Date expects.
									record.timeStart = new Date(dataObj.getLong("time_start") * 1000);
									record.timeEnd = new Date(dataObj.getLong("time_end") * 1000);
									record.name = dataObj.getString("name");
									record.description = dataObj.getString("name");
									// For program favorites the start time in seconds is kept as
									// playTime; deleteMyContentRecordToApi later sends it as
									// program_time.
									record.playTime = (int) dataObj.getLong("time_start");
								}
								favoritesRecords.add(record);
							} else {
								record.isVod = dataObj.getString("pause_type").equals("film");
								record.name = dataObj.getString("name");
								if (record.isVod) {
									record.filmId = dataObj.getInt("film_id");
									record.description = dataObj.getString("info");
									record.playTime = dataObj.getInt("pause_time");
									record.iconUrl = dataObj.getString("icon");
								} else {
									record.channel = getCurrentUser().getChannelById(dataObj.getInt("channel_id"));
									if (record.channel == null) continue;
									record.timeStart = new Date(dataObj.getLong("time_start") * 1000);
									record.timeEnd = new Date(dataObj.getLong("time_end") * 1000);
									record.name = dataObj.getString("name");
									record.playTime = (int) dataObj.getLong("pause_time");
								}
								timeshiftRecords.add(record);
							}
						}
						// Only favorites affect the id arrays and the favorite category, so
						// rebuilding is skipped for paused media.
						if (favorite) {
							rebuildFavoriteArrays();
						}

						if (callback != null) {
							callback.run();
						}

						// getCurrentUser never returns null, so the check that counts here is
						// valid, which setCurrentUser sets.
						User user = getCurrentUser();
						if (user != null && user.valid) {
							user.refreshAuthkeyExpire();
						}
					}
				} catch (JSONException e) {
					// A bad field in the middle of the loop leaves the list holding only the
					// records parsed before it, and callback is not run.
					e.printStackTrace();
					if (error != null) {
						error.run();
					}
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Failures are ignored so a callback error cannot escape into Volley's delivery
				// thread.
				try {
					if (error != null) {
						error.run();
					}
					Log.d(TAG, getString(R.string.connection_error));
				} catch (Exception e) {
				}
			}
		});
		getVolleyQueue().add(jsonObjectRequest);
	}

	/**
	 * Adds the record to the front of the list at once, so the UI shows it before the server
	 * confirms. On success the whole list is loaded again from the server.
	 */
	public void addTimeshiftRecordToApi(final Context context, final MycontentRecord record, final boolean favorite) {
		if (favorite) {
			// Index 0 puts the newest record first, matching the order the UI reads.
			favoritesRecords.add(0, record);
		} else {
			timeshiftRecords.add(0, record);
		}
		if (favorite) {
			rebuildFavoriteArrays();
		}
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("client_id", mooviLogin);
		postParams.put("authkey", getCurrentUser().authKey);

		if (record.isVod) {
			postParams.put("film_id", Integer.toString(record.filmId));
			postParams.put("pause_time", Integer.toString(record.playTime));
		} else { //channel
			postParams.put("channel_id", Integer.toString(record.channel.id));
			// Channel favorites send only channel_id; paused channel content also sends its
			// position.
			if (!favorite) {
				postParams.put("pause_time", Integer.toString(record.playTime));
			}
		}

		String method = "paused_media";
		if (favorite) {
			method = "favorites";
		}
		method += "/add";
		String url = getApiUrl(method, postParams);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "Response: " + response.toString());
				// Reloading replaces the optimistic entry with the server's version; if that
				// reload fails, the optimistic list stays.
				fillMyContentList(null, null, favorite);
				User user = getCurrentUser();
				if (user != null && user.valid) {
					user.refreshAuthkeyExpire();
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure the local record is not removed, so it stays listed until
				// the next successful fillMyContentList.
				Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
				Log.d(TAG, getString(R.string.connection_error));
			}
		});
		getVolleyQueue().add(jsonObjectRequest);
	}

	/**
	 * Removes the record from the list its isFavorite flag points to, then asks the server to
	 * delete it. The favorite argument chooses the API method and whether the id arrays are
	 * rebuilt.
	 */
	public void deleteMyContentRecordToApi(final Context context, final MycontentRecord record, final boolean favorite) {
		// remove uses equals, so the record must be the same object found by getRecordFilm or
		// getRecordTimeshift, unless MycontentRecord defines equality.
		if (record.isFavorite) {
			favoritesRecords.remove(record);
		} else {
			timeshiftRecords.remove(record);
		}
		if (favorite) {
			rebuildFavoriteArrays();
		}
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("client_id", mooviLogin);
		postParams.put("authkey", getCurrentUser().authKey);

		if (record.isVod) {
			postParams.put("film_id", Integer.toString(record.filmId));
		} else { //channel
			postParams.put("channel_id", Integer.toString(record.channel.id));
			if (!record.isChannel) {
				// Program records send their start in seconds. When playTime is 0, timeStart is
				// used; for example a timeStart of 3,600,000 ms sends 3600.
				if (record.playTime == 0) {
					postParams.put("program_time", Integer.toString((int) (record.timeStart.getTime() / 1000)));
				} else {
					postParams.put("program_time", Integer.toString(record.playTime));
				}
			}
		}
		String method = "paused_media";
		if (favorite) {
			method = "favorites";
		}
		method += "/delete";
		String url = getApiUrl(method, postParams);

		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "Response: " + response.toString());
				User user = getCurrentUser();
				if (user != null && user.valid) {
					user.refreshAuthkeyExpire();
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
					Log.d(TAG, getString(R.string.connection_error));
				} catch (Exception e) {
				}
			}
		});
		getVolleyQueue().add(jsonObjectRequest);
	}

	/**
	 * Looks up the record and deletes it. It does nothing and shows no message when no matching
	 * record is in the list.
	 */
	public void removeMyContentFilmRecord(final Context context, final int filmId, final boolean favorite) {
		MycontentRecord record = getRecordFilm(filmId, favorite);
		if (record != null) {
			deleteMyContentRecordToApi(context, record, favorite);

			if (favorite) {
				Toast.makeText(context, R.string.favorite_deleted, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Date must equal the stored timeStart to the millisecond for a program match; whole-channel
	 * favorites match by channel alone.
	 */
	public void removeMyContentTvRecord(final Context context, final int channelId, final Date date, final boolean favorite) {
		MycontentRecord record = getRecordTimeshift(channelId, date, favorite);
		if (record != null) {
			deleteMyContentRecordToApi(context, record, favorite);

			if (favorite) {
				Toast.makeText(context, R.string.favorite_deleted, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rebuilds both id arrays from favoritesRecords, then refills the favorite category and sets
	 * flags that tell screens to redraw.
	 */
	private void rebuildFavoriteArrays() {
		filmFavoritesArray.clear();
		favoritesArray.clear();
		for (MycontentRecord record : favoritesRecords) {
			if (record.isVod) {
				filmFavoritesArray.add(Integer.toString(record.filmId));
			} else if (record.isChannel) {
				favoritesArray.add(Integer.toString(record.channel.id));
				// The flag is set whenever at least one channel favorite exists, not only when the
				// set has changed.
				rebuildFavoritesList = true;
			}
		}
		for (Category category : categories) {
			if (category.id == Category.FAVORITE_CATEGORY_ID) {
				int channelsBefore = category.channels.size();
				category.fillWithFavorites(this);
				int channelsAfter = category.channels.size();
				// The category list needs a rebuild only when the favorite category appears or
				// disappears. Example: 0 channels before and 2 after sets the flag, while 2 before
				// and 3 after does not.
				if ((channelsBefore == 0 && channelsAfter > 0) || channelsBefore > 0 && channelsAfter == 0) {
					rebuildCategoryList = true;
				}
			}
		}
	}

	/**
	 * Returns the first match or null. For favorites a whole-channel entry matches first;
	 * otherwise a non-VOD record matches on the same channel and exact start time.
	 */
	public MycontentRecord getRecordTimeshift(int channelId, Date timeStart, boolean favorite) {
		ArrayList<MycontentRecord> records = timeshiftRecords;
		if (favorite) {
			records = this.favoritesRecords;
		}
		for (MycontentRecord record : records) {
			// The first clause needs favorite and isChannel; the second applies to both lists and
			// fails whenever timeStart is null.
			if ((favorite && !record.isVod && record.channel.id == channelId && record.isChannel) ||
					(!record.isVod && record.channel.id == channelId && (timeStart != null && record.timeStart.getTime() == timeStart.getTime()))) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Matches the first VOD record with the id in the chosen list; returns null when there is
	 * none.
	 */
	public MycontentRecord getRecordFilm(int filmId, boolean favorite) {
		ArrayList<MycontentRecord> records = timeshiftRecords;
		if (favorite) {
			records = this.favoritesRecords;
		}
		for (MycontentRecord record : records) {
			if (record.isVod && record.filmId == filmId) {
				return record;
			}
		}
		return null;
	}

	/**
	 * The field and preferences are updated together; apply writes to disk in the background.
	 */
	public void storeParentalPinInCache(String pin) {
		parentalPin = pin;
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putString(mooviParentalPin, pin);
		editor.apply();
	}

	public void storeLockedInCache() {
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putInt(mooviShowLockedContent, showForbiddenContent);
		editor.apply();
	}

	/**
	 * The static login is read by every API request, so it changes at once, before the write to
	 * disk finishes.
	 */
	public void storeLoginInCache(String login) {
		mooviLogin = login;
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putString(mooviLoginCache, login);
		editor.apply();
	}

	public void storePasswordInCache(String password) {
		mooviPassword = password;
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putString(mooviPasswordCache, password);
		editor.apply();
	}

	/**
	 * Writes the in-memory pool as a JSON array so onCreate can parse it back.
	 */
	public void storeSettingsUrlPoolInCache() {
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putString(mooviSettingsUrlPoolCache, new JSONArray(settingsUrlPool).toString());
		editor.apply();
	}

	public void storeSettingsUrlPoolBlackListInCache() {
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putString(mooviSettingsUrlPoolBlackListCache, new JSONArray(settingsUrlPoolBlackList).toString());
		editor.apply();
	}

	/**
	 * Saves what was playing so the startFrom checks can restore it on the next launch. The five
	 * values are written in one commit, so they stay consistent with each other.
	 */
	public void storeLastStateInCache(int contentType, int objectId, boolean pause, long programStartTime, long playTime) {
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putInt(mooviContentType, contentType);
		editor.putInt(mooviStateObjectId, objectId);
		editor.putBoolean(mooviStatePaused, pause);
		editor.putLong(mooviProgramStartTime, programStartTime);
		editor.putLong(mooviPlayTime, playTime);
		editor.apply();

		Log.d(Moovi.TAG, "SET CACHE DATA: objectId=" + objectId + "; pause=" + pause + "; programStart = " + programStartTime + "; playTime = " + playTime);
	}

	public void storeChannelTrackInCache(int channelId, int trackIndex) {
		SharedPreferences.Editor editor = sharedCache.edit();
		// Each channel or film gets its own key, so track choices are kept per item.
		editor.putInt(mooviChannelTrack.replace("{ID}", ""+channelId), trackIndex);
		editor.apply();
	}

	public void storeFilmTrackInCache(int filmId, int trackIndex) {
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putInt(mooviFilmTrack.replace("{ID}", ""+filmId), trackIndex);
		editor.apply();
	}

	/**
	 * Returns 0 when no track was ever stored for the id.
	 */
	public int getChannelTrackFromCache(int channelId) {
		return sharedCache.getInt(mooviChannelTrack.replace("{ID}", ""+channelId), 0);
	}

	public int getFilmTrackFromCache(int filmId) {
		return sharedCache.getInt(mooviFilmTrack.replace("{ID}", ""+filmId), 0);
	}


	/**
	 * Reads the arrays built by rebuildFavoriteArrays, so the answer reflects the last load or
	 * local change of favorites.
	 */
	public boolean isChannelInFavorites(int channelId) {
		return favoritesArray.contains("" + channelId);
	}

	public boolean isFilmInFavorites(int filmId) {
		return filmFavoritesArray.contains("" + filmId);
	}


	/**
	 * Every check needs a non-zero object id, so after clearStartCache all of them return false.
	 */
	public boolean startFromTv() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_TV &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0;
	}

	public boolean startFromVod() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_VOD &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0;
	}

	public boolean startFromVodPause() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_VOD &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0 &&
			   sharedCache.getBoolean(mooviStatePaused, false) &&
			   sharedCache.getLong(mooviProgramStartTime, 0) != 0;
	}

	/**
	 * For TV, paused and a zero start time split into four cases: not paused with start 0 is live,
	 * paused with start 0 is live EPG, paused with a start is pause, not paused with a start is
	 * archive.
	 */
	public boolean startFromLive() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_TV &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0 &&
			   sharedCache.getBoolean(mooviStatePaused, false) == false &&
			   sharedCache.getLong(mooviProgramStartTime, 0) == 0;
	}

	/**
	 * Paused without a program start time.
	 */
	public boolean startFromLiveEpg() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_TV &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0 &&
			   sharedCache.getBoolean(mooviStatePaused, false) &&
			   sharedCache.getLong(mooviProgramStartTime, 0) == 0;
	}

	/**
	 * Paused at a known program start time.
	 */
	public boolean startFromPause() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_TV &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0 &&
			   sharedCache.getBoolean(mooviStatePaused, false) &&
			   sharedCache.getLong(mooviProgramStartTime, 0) != 0;
	}

	/**
	 * A start time without a pause flag.
	 */
	public boolean startFromArchive() {
		return sharedCache.getInt(mooviContentType, 0) == TYPE_TV &&
			   sharedCache.getInt(mooviStateObjectId, 0) != 0 &&
			   sharedCache.getBoolean(mooviStatePaused, false) == false &&
			   sharedCache.getLong(mooviProgramStartTime, 0) != 0;
	}

	/**
	 * Writing all zeros makes every startFrom check return false.
	 */
	public void clearStartCache() {
		storeLastStateInCache(0, 0, false, 0, 0);
	}

	/**
	 * A user passed in here is always marked valid, and the timers need that to run; passing null
	 * makes getCurrentUser return placeholders.
	 */
	public void setCurrentUser(User user) {
		if (user != null) {
			user.valid = true;
		}
		mUser = user;
	}

	/**
	 * With no user set, each call returns a new User, so changes made to the result, such as the
	 * authKey reset in logout, are not kept.
	 */
	public User getCurrentUser() {
		if (mUser == null) {
			return new User();
		}
		return mUser;
	}

	/**
	 * Needs parentalPin non-null; onCreate gives it an empty string as the default.
	 */
	public boolean hasParentalControl() {
		return !parentalPin.equals("");
	}

	/**
	 * Built on first use with the application context, so requests outlive any one activity.
	 */
	public RequestQueue getVolleyQueue() {
		if (mVolleyQueue == null) {
			mVolleyQueue = Volley.newRequestQueue(this);
		}
		return mVolleyQueue;
	}

	/**
	 * Cancels requests tagged VOLLEY_TAG and drops the queue; the next getVolleyQueue builds a new
	 * one.
	 */
	public void clearVolleyQueue() {
		if (mVolleyQueue != null) {
			mVolleyQueue.cancelAll(VOLLEY_TAG);
			mVolleyQueue = null;
		}
	}
	
	public static String getApiUrl(String method, Map<String, String> params) {
		return buildUrl(apiHost, method, params);
	}

	public static String getCinemaUrl(String method, Map<String, String> params) {
		return buildUrl(cinemaHost, method, params);
	}

	public static String getSearchUrl(String method, Map<String, String> params) {
		return buildUrl(searchHost, method, params);
	}

	/**
	 * Joins host, method and a query string. A null map is replaced by an empty one; otherwise the
	 * caller's map is changed in place.
	 */
	private static String buildUrl(String host, String method, Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		
		// These three parameters are added to every request, overwriting any value the caller gave
		// for the same keys.
		params.put("api_key", apiKey);
		// Any locale other than RUS is sent as "eng".
		params.put("lang", languageLocale.equals(RUS) ? "ru" : "eng");
		params.put("saturn", "1");
		
		StringBuilder urlB = new StringBuilder();

		// The order of the parameters follows HashMap iteration, so callers must not depend on it.
		// Values are appended as they are.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			urlB.append(urlB.length() != 0 ? "&" : "");
			urlB.append(entry.getKey());
			urlB.append("=");
			urlB.append(entry.getValue());
		}

		// Example: host ".../api/", method "logout" and two parameters give
		// ".../api/logout?k1=v1&k2=v2".
		String url = host + method + (urlB.length() != 0 ? "?" : "") + urlB.toString();

		// query parameters carry the login and authkey, so only the endpoint is logged
		Log.d(TAG, "Request:: " + host + method);
		return url;
	}

	/**
	 * Formats as DD.MM.YYYY in the device's default time zone. Examples: DAY_OF_MONTH 5 prints 05
	 * and MONTH 2 prints 03.
	 */
	public static String getApiDay(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		StringBuilder result = new StringBuilder();
		result.append(calendar.get(GregorianCalendar.DAY_OF_MONTH) < 10 ? "0" : "").append(calendar.get(GregorianCalendar.DAY_OF_MONTH)).append(".");
		// MONTH is zero-based, so values 0 to 8 (months 1 to 9) need a leading zero and 9 or more
		// (months 10 to 12) do not.
		result.append(calendar.get(GregorianCalendar.MONTH) >= 9 ? "" : "0").append(calendar.get(GregorianCalendar.MONTH) + 1).append(".");
		result.append(calendar.get(GregorianCalendar.YEAR));
		return result.toString();
	}

	/**
	 * The same format as getApiDay without the year.
	 */
	public static String getDay(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		StringBuilder result = new StringBuilder();
		result.append(calendar.get(GregorianCalendar.DAY_OF_MONTH) < 10 ? "0" : "").append(calendar.get(GregorianCalendar.DAY_OF_MONTH)).append(".");
		result.append(calendar.get(GregorianCalendar.MONTH) >= 9 ? "" : "0").append(calendar.get(GregorianCalendar.MONTH) + 1);
		return result.toString();
	}

	/**
	 * Returns HH:MM on a 24-hour clock, or an empty string for null.
	 */
	public static String getTime(Date date) {
		StringBuilder timeString = new StringBuilder();
		if (date == null) {
			return "";
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		timeString.append(calendar.get(GregorianCalendar.HOUR_OF_DAY) < 10 ? "0" : "");
		timeString.append(calendar.get(GregorianCalendar.HOUR_OF_DAY));
		timeString.append(":");
		timeString.append(calendar.get(GregorianCalendar.MINUTE) < 10 ? "0" : "");
		timeString.append(calendar.get(GregorianCalendar.MINUTE));

		return timeString.toString();
	}


	public Category getCategoryById(int id) {
		for (Category category : this.categories) {
			if (category.id == id) {
				return category;
			}
		}
		return null;
	}

	/**
	 * The index counts only the categories getCategories returns, so a hidden or empty category
	 * gives -1 even when it exists.
	 */
	public int getCategoryIndex(int id) {
		ArrayList<Category> categories = getCategories();
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new filtered list each call; it leaves out categories with no channels and hidden
	 * ones.
	 */
	public ArrayList<Category> getCategories() {
		ArrayList<Category> categories = new ArrayList<Category>();
		for (Category category : this.categories) {
			if (category.channels.size() > 0 && !category.hiddenCategory) {
				categories.add(category);
			}
		}
		return categories;
	}


	/**
	 * Drops the current user, which stops the timer requests, and opens the login screen.
	 */
	public void reLogin(Activity activity) {
		try {
			setCurrentUser(null);
			Intent loginIntent = new Intent(activity, LoginActivity.class);
			// NEW_TASK is required because startActivity is called on the Application, not on an
			// Activity.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to end the session; only a successful reply clears the stored password and
	 * URL pools and goes back to login.
	 */
	public void logout(final Activity activity) {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("client_id", mooviLogin);
		postParams.put("authkey", getCurrentUser().authKey);

		String url = Moovi.getApiUrl("logout", postParams);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(Moovi.TAG, "Response: " + response.toString());
					// An error counts only when both fields are present and error is non-zero.
					if (response.has("error") && response.has("error_description") && response.getInt("error") != 0) {
						showCommonError(getResources().getString(R.string.logout_error), activity);
						Log.d(Moovi.TAG, response.getString("error_description"));
					} else {
						// The login stays cached so the login screen can prefill it; only the
						// password is cleared.
						storePasswordInCache("");
						settingsUrlPool.clear();
						storeSettingsUrlPoolInCache();
						settingsUrlPoolBlackList.clear();
						storeSettingsUrlPoolBlackListInCache();
						// This runs while the user is still set, so it clears the key on the
						// stored user before reLogin sets the user to null.
						getCurrentUser().authKey = null;
						reLogin(activity);
					}
				} catch (JSONException e) {
					showCommonError(getResources().getString(R.string.logout_error), activity);
					Log.d(Moovi.TAG, "json error");
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					showCommonError(getResources().getString(R.string.logout_error), activity);
					Log.d(Moovi.TAG, "json error");
				} catch (Exception e) {
				}
			}
		});
		getVolleyQueue().add(jsonObjectRequest);
	}

	/**
	 * Shows a single-button alert. context must be able to host a dialog, so callers pass an
	 * Activity.
	 */
	public void showCommonError(String message, Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(getResources().getString(R.string.common_error)).setMessage(message).setIcon(R.mipmap.ic_launcher)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = adb.create();
		alert.show();
	}


	/**
	 * Makes the timer ticks skip their requests without stopping the timers.
	 */
	public void clearIntervalTimersContext() {
		timerContext = null;
	}

	/**
	 * Always replaces the context, but starts only the timers that were never created.
	 */
	public void setIntervalTimers(Context context) {
		timerContext = context;
		if (settingsGetTimer == null) {
			startSettingsGetInterval();
		}
		if (channelChangesTimer == null) {
			startUserChannelCheckInterval();
		}
		if (authkeyRenewTimer == null) {
			startAuthkeyRenewInterval();
		}
	}

	/**
	 * Cancels the timer but keeps the field set.
	 */
	public void stopSettingsGetInterval() {
		if (settingsGetTimer != null) {
			settingsGetTimer.cancel();
		}
	}

	/**
	 * Cancels any running settings timer before it is replaced, so two timers never fire at once.
	 */
	public void startSettingsGetInterval() {
		if (settingsGetTimer != null) {
			settingsGetTimer.cancel();
		}
		// With no valid user, no timer is started and the field keeps the cancelled timer.
		if (!getCurrentUser().valid) return;

		final int validTime = getSettingsInterval * 1000;
		// The timer runs for ten intervals with one tick per interval. With 900 s, a tick comes
		// every 900,000 ms and the timer restarts after 9,000,000 ms. Later changes to
		// getSettingsInterval do not apply until this method runs again.
		settingsGetTimer = new CountDownTimer(getSettingsInterval * 1000 * 10, validTime) {
			public void onTick(long millisUntilFinished) {
				// Skips ticks until more than one interval has passed since the start, so the tick
				// that comes right at start sends no request.
				if (validTime * 10 - millisUntilFinished > validTime &&
					getCurrentUser() != null && getCurrentUser().valid &&
					timerContext != null
				) {
					settingsGet(timerContext, null, null);
				}
			}

			public void onFinish() {
				cancel();
				start();  // restart the same timer to keep it repeating
			}
		}.start();
	}

	/**
	 * Asks the first usable settings URL for server settings. It updates hosts, the URL pool and
	 * intervals, and tries the next URL after each network failure.
	 */
	public void settingsGet(final Context context, final Runnable callback, final Runnable error) {
		ArrayList<String> baseUrlPool = new ArrayList<String>();
		if (settingsUrlPool.size() > 0) {
			baseUrlPool = new ArrayList<String>(settingsUrlPool);
		}
		// Server pool entries come first and the defaults last, so the defaults are tried only
		// after every server URL has failed.
		if (defaultSettingsUrlPool.length > 0) {
			baseUrlPool.addAll(Arrays.asList(defaultSettingsUrlPool));
		}

		String baseUrl = "";
		// Example: pool [A, B], defaults [D] and blacklist [A] choose B; if B and then D fail too,
		// no URL is left.
		for (int i = 0; i < baseUrlPool.size(); i++) {
			if (!settingsUrlPoolBlackList.contains(baseUrlPool.get(i))) {
				baseUrl = baseUrlPool.get(i);
				break;
			}
		}

		// When this branch runs, error is called and callback is not.
		if (baseUrl.equals("")) {
			// every URL failed: clear the blacklist, so the next request may use them all again
			settingsUrlPoolBlackList.clear();
			storeSettingsUrlPoolBlackListInCache();
			if (error != null) {
				error.run();
			}
			return;
		}
		Log.d(TAG, "request settings from URL "+baseUrl);
		final String finalSettingsUrl = baseUrl;

		// The pool URL is used as it is, without buildUrl, so no api_key, lang or login parameters
		// are added.
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, baseUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, "Response: " + response.toString());
					// A server error reply only shows a toast; the URL is not blacklisted and
					// callback still runs.
					if (response.has("error_description")) {
						Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
						Log.d(TAG, response.getString("error_description"));
					} else {
						User user = getCurrentUser();
						if (user != null && user.valid) {
							user.refreshAuthkeyExpire();
						}

						if (response.has("settings")) {
							JSONObject settings = response.getJSONObject("settings");
							if (settings.has("CLIENT_SETTINGS")) {
								JSONObject clientSettings = settings.getJSONObject("CLIENT_SETTINGS");

								if (clientSettings.has("api_url")) {
									// Suffixes are added here, so server values must not end with
									// a slash.
									apiHost = clientSettings.getString("api_url") + "/api/";
									Log.d(TAG, "new Moovi.apiHost = " + apiHost);
								}
								if (clientSettings.has("vod_url")) {
									cinemaHost = clientSettings.getString("vod_url") + "/";
									Log.d(TAG, "new Moovi.cinemaHost = " + cinemaHost);
								}
								if (clientSettings.has("search_url")) {
									searchHost = clientSettings.getString("search_url") + "/api/";
									Log.d(TAG, "new Moovi.searchHost = " + searchHost);
								}
								// The new pool replaces the old one completely and is saved at
								// once for the next launch.
								if (clientSettings.has("settings_url_pool")) {
									settingsUrlPool.clear();
									JSONArray newSettingsUrlPool = clientSettings.getJSONArray("settings_url_pool");
									for (int i = 0; i < newSettingsUrlPool.length(); i++) {
										settingsUrlPool.add(newSettingsUrlPool.getString(i));
									}
									storeSettingsUrlPoolInCache();
									Log.d(TAG, "new Moovi.settingsUrlPool = " + new JSONArray(settingsUrlPool).toString());
								}
							}
							// The values are stored in the static fields only; timers that are
							// already running keep their old period until they are started again.
							if (settings.has("intervals")) {
								JSONObject intervals = settings.getJSONObject("intervals");

								if (intervals.has("messageCheckInterval")) {
									messageCheckInterval = intervals.getInt("messageCheckInterval");
									Log.d(TAG, "new Moovi.messageCheckInterval = " + messageCheckInterval);
								}
								if (intervals.has("authkeyRenewInterval")) {
									authkeyRenewInterval = intervals.getInt("authkeyRenewInterval");
									Log.d(TAG, "new Moovi.authkeyRenewInterval = " + authkeyRenewInterval);
								}
								if (intervals.has("getSettingsInterval")) {
									getSettingsInterval = intervals.getInt("getSettingsInterval");
									Log.d(TAG, "new Moovi.getSettingsInterval = " + getSettingsInterval);
								}
								if (intervals.has("channelChangesInterval")) {
									channelChangesInterval = intervals.getInt("channelChangesInterval");
									Log.d(TAG, "new Moovi.channelChangesInterval = " + channelChangesInterval);
								}
							}
						}
					}
				} catch (JSONException e) {
				}
				// Runs after any reply, even one with an error or a parse failure, so callers must
				// not read it as success.
				if (callback != null) {
					callback.run();
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				try {
					Log.d(TAG, getString(R.string.connection_error));
				} catch (Exception e) {
				}
				// blacklist the failed URL and try the next one from the pool
				settingsUrlPoolBlackList.add(finalSettingsUrl);
				storeSettingsUrlPoolBlackListInCache();
				// Each failure blacklists one URL and calls this method again, so the retries stop
				// once every URL is blacklisted and the blacklist is cleared.
				settingsGet(context, callback, error);
			}
		});

		getVolleyQueue().add(jsonObjectRequest);
	}


	public void stopAuthkeyRenewInterval() {
		if (authkeyRenewTimer != null) {
			authkeyRenewTimer.cancel();
		}
	}

	/**
	 * Same pattern as startSettingsGetInterval: a ten-interval timer that skips the first interval
	 * and restarts itself when it finishes.
	 */
	public void startAuthkeyRenewInterval() {
		if (authkeyRenewTimer != null) {
			authkeyRenewTimer.cancel();
		}
		if (!getCurrentUser().valid) return;

		// With the default 300 s, renewal requests come about every 300,000 ms, starting from the
		// second tick.
		final int validTime = authkeyRenewInterval * 1000;
		authkeyRenewTimer = new CountDownTimer(authkeyRenewInterval * 1000 * 10, validTime) {
			public void onTick(long millisUntilFinished) {
				if (validTime * 10 - millisUntilFinished > validTime &&
					getCurrentUser() != null && getCurrentUser().valid &&
					timerContext != null
				) {
					authkeyRenew(timerContext);
				}
			}

			public void onFinish() {
				cancel();
				start();  // restart the same timer to keep it repeating
			}
		}.start();
	}

	/**
	 * Sends the stored login and authkey to authkey/renew; only an error-free reply refreshes the
	 * local expiry.
	 */
	public void authkeyRenew(final Context context) {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("client_id", mooviLogin);
		postParams.put("authkey", getCurrentUser().authKey);

		String url = Moovi.getApiUrl("authkey/renew", postParams);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, "Response: " + response.toString());
					if (response.has("error_description")) {
						// Codes for which isErrorCritical is true lead to a new login; other
						// errors only show a toast.
						if (isErrorCritical(response.getInt("error"))) {
							try {
								// The cast fails when the timer context is not an Activity; the
								// inner catch logs it, and no new login happens.
								reLogin((Activity) context);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
						}
						Log.d(TAG, response.getString("error_description"));
					} else {
						User user = getCurrentUser();
						if (user != null && user.valid) {
							user.refreshAuthkeyExpire();
						}
					}
				} catch (JSONException e) {
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
					Log.d(TAG, getString(R.string.connection_error));
				} catch (Exception e) {
				}
			}
		});
		getVolleyQueue().add(jsonObjectRequest);
	}


	public void stopUserChannelCheckInterval() {
		if (channelChangesTimer != null) {
			channelChangesTimer.cancel();
		}
	}

	/**
	 * Same timer pattern, driving loadChannelChanges with channelChangesInterval.
	 */
	public void startUserChannelCheckInterval() {
		if (channelChangesTimer != null) {
			channelChangesTimer.cancel();
		}
		if (!getCurrentUser().valid) return;

		final int validTime = channelChangesInterval * 1000;
		channelChangesTimer = new CountDownTimer(channelChangesInterval * 1000 * 10, validTime) {
			public void onTick(long millisUntilFinished) {
				if (validTime * 10 - millisUntilFinished > validTime &&
					getCurrentUser() != null && getCurrentUser().valid &&
					timerContext != null
				) {
					loadChannelChanges(timerContext);
				}
			}

			public void onFinish() {
				cancel();
				start();  // restart the same timer to keep it repeating
			}
		}.start();
	}

	/**
	 * Polls channel/changes and reloads the channel list only when the server says something
	 * changed.
	 */
	public void loadChannelChanges(final Context context) {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("client_id", mooviLogin);
		postParams.put("authkey", getCurrentUser().authKey);

		String url = Moovi.getApiUrl("channel/changes", postParams);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, "Response: " + response.toString());
					if (response.has("error_description")) {
						if (isErrorCritical(response.getInt("error"))) {
							try {
								reLogin((Activity) context);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(context, response.getString("error_description"), Toast.LENGTH_LONG).show();
						}
						Log.d(TAG, response.getString("error_description"));
					} else {
						// A reply without have_changes throws, and the empty catch below ignores
						// it, so the authkey expiry is not refreshed.
						boolean hasChanges = response.getBoolean("have_changes");
						if (hasChanges) {
							getCurrentUser().reloadChannelsList(context, null,true);
						}
						User user = getCurrentUser();
						if (user != null && user.valid) {
							user.refreshAuthkeyExpire();
						}
					}
				} catch (JSONException e) {
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
					Log.d(TAG, getString(R.string.connection_error));
				} catch (Exception e) {
				}
			}
		});
		getVolleyQueue().add(jsonObjectRequest);
	}

	/**
	 * Returns the versionName from the package manager, or an empty string if the package cannot
	 * be found.
	 */
	public String getAppVersion() {
		try {
			return getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Posted to the UI thread because changing window flags from another thread would throw.
	 */
	public void checkStatusBar(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ActionBar actionBar = activity.getActionBar();
					View decorView = activity.getWindow().getDecorView();
					// In any orientation other than portrait, the status and navigation bars and
					// the action bar are hidden for fullscreen playback.
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
						int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE;
						decorView.setSystemUiVisibility(uiOptions);
						if (actionBar != null) {
							actionBar.hide();
						}
						try {
							activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// In portrait, SYSTEM_UI_FLAG_VISIBLE (0) set on the next line replaces
						// these flags, so the bars and action bar show and fullscreen is turned
						// off.
						int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
						decorView.setSystemUiVisibility(uiOptions);
						decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						if (actionBar != null) {
							actionBar.show();
						}
						try {
							activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Changes the lang parameter of every URL built from now on and keeps the choice for the next
	 * launch.
	 */
	public void saveLocale(String locale) {
		Moovi.languageLocale = locale;
		SharedPreferences.Editor editor = sharedCache.edit();
		editor.putString(mooviLanguageLocale, locale);
		editor.apply();
	}

	/**
	 * authkeyRenew and loadChannelChanges treat codes 1 and 3 as needing a new login.
	 */
	public static boolean isErrorCritical(int errorCode) {
		return errorCode == 1 || errorCode == 3;
	}
}
