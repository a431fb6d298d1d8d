/*
 * Wraps a LibVLC media player for a playback activity: it asks the server for a channel, archive
 * or film stream address through JSON requests on the app's Volley queue, then passes the returned
 * URL to startPlayback. loadChannel, startTimeshift and loadFilm each stop current playback, clear
 * the error state, show the buffering bar and switch the media control's mode before sending their
 * request. playTime is shared state: a repeating one-second timer advances it during non-live
 * playback, and pause, resume and reload use it as the archive start or film resume position. The
 * flags playBackPaused, playBackStalled and waitForStartCommand decide which branch
 * playPausePlayback takes. setVideoSurface must attach a surface before video shows, and release
 * cancels the interval and status timers and frees the native player objects.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.intarfaces.PlaybackActivity;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Film;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.User;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;
import com.galvalor.tv.gp.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayer {

	AudioManager audioManager;
	Activity mContext;
	Moovi mooviApp;
	RequestQueue volleyQueue;

	private LibVLC mLibVLC = null;
	private MediaPlayer mMediaPlayer = null;
	private Media mMedia = null;
	private SurfaceView mVideoSurface = null;
	public ProgressBar bufferingProgressBar;
	public VlcMediacontrol vlcMediacontrol;
	VlcEventListener mVlcEventListener;
    CountDownTimer channelChangesTimer;
    /**
     * Milliseconds. Seeded with wall-clock time in the constructor, overwritten by startTimeshift
     * and advanced by the interval timer; it is divided by 1000 wherever it is sent to the server
     * or recorded.
     */
    public long playTime = 0;
	/**
	 * Starts true; the interval timer only advances playTime while this is false, and pausing sets
	 * it back to true.
	 */
	public boolean playBackStalled = true;
	private float currentMusicVolume = 0;
	/**
	 * -1 means the next fade-in should read the current music volume as its target; any other
	 * value means a fade is already in progress and its target is kept.
	 */
	private int maxMusicVolume = -1;
	private float musicVolumeStep = 0;
	public boolean ignoreOneStopEvent = false; //is for VlcEventListener and changing stream
    public boolean waitForStartCommand = false;
    public boolean playBackPaused = true;

    CountDownTimer intervalTimer;
	CountDownTimer userStatusTimer;
	/**
	 * 180 * 1000 = 180000 ms, i.e. three minutes.
	 */
	public static final long CHECK_STATUS_TIMEOUT = 180*1000;
   	static final boolean reloginIfInactive = false;

	Uri nowPlayingUrl;

	public static final int VLC_ENGINE = 1;
	/**
	 * Static, so once one instance sets it to 0 every later instance in the process skips VLC, and
	 * most methods below then do nothing.
	 */
	public static int videoEngine = VLC_ENGINE;

	public VlcPlayer(Activity context) {
        mContext = context;
		mooviApp = (Moovi)mContext.getApplication();
		volleyQueue = mooviApp.getVolleyQueue();

        // Seed value; the archive and pause logic replaces it before relying on it as a position.
        playTime = System.currentTimeMillis();
		// emulator builds do not use the VLC engine
		if (Build.MODEL.contains("SDK built")) {
			videoEngine = 0;
		}

		if (videoEngine == VLC_ENGINE) {
			// Options select OpenSL ES audio output, audio time stretching and a linear
			// deinterlace filter for the LibVLC instance.
			ArrayList<String> options = new ArrayList<String>();
			options.add("--aout=opensles");
			options.add("--audio-time-stretch");
			options.add("--video-filter=deinterlace");
			options.add("--deinterlace-mode=linear");
			mLibVLC = new LibVLC(mContext, options);
			mMediaPlayer = new MediaPlayer(mLibVLC); // Создаем медиаплеер, к которому подключаем медиа
			// The cast requires the hosting activity to implement PlaybackActivity; any other
			// activity throws ClassCastException here.
			mVlcEventListener = new VlcEventListener((PlaybackActivity)mContext);
			mMediaPlayer.setEventListener(mVlcEventListener);
		}

        // The media control is created even when VLC is off, in which case it receives a null
        // player.
        vlcMediacontrol = new VlcMediacontrol((PlaybackActivity)mContext);
        vlcMediacontrol.setPlayerService(this);
		vlcMediacontrol.setMediaPlayer(mMediaPlayer);

		// Only creates a timer when the VLC engine is in use.
		startMainIntervalTimer();
	}

	public void release() {
		if (intervalTimer != null) intervalTimer.cancel();
        if (userStatusTimer != null) userStatusTimer.cancel();
		if (videoEngine == VLC_ENGINE) {
			// Objects are freed in the reverse order of creation: media, then listener and player,
			// and LibVLC last because the others were built from it.
			if (mMedia != null) mMedia.release();
			if (mVlcEventListener != null) mVlcEventListener.release();
			if (mMediaPlayer != null) mMediaPlayer.release();
			if (mLibVLC != null) mLibVLC.release();
			// Nulling these makes the null guards in stopPlayBack and startPlayback skip all later
			// calls.
			mMedia = null;
			mMediaPlayer = null;
			mLibVLC = null;
		}
	}

	public void setVideoSurface(SurfaceView videoSurface) {
		mVideoSurface = videoSurface;
		if (videoEngine == VLC_ENGINE) {
			// The view must be set before attachViews, otherwise there is no surface to render
			// into.
			mMediaPlayer.getVLCVout().setVideoView(mVideoSurface);
			mMediaPlayer.getVLCVout().attachViews(); // А вот теперь подключаем Media Player
		}
	}

    public void setBufferingProgressBar(ProgressBar progressBar) {
        bufferingProgressBar = progressBar;
    }

	public void clearVideoSurface() {
		if (videoEngine == VLC_ENGINE) {
			mMediaPlayer.detachViews();
		}
		// Dropping the bar keeps the loaders from touching a view that belonged to a detached
		// surface.
		setBufferingProgressBar(null);
	}

	// advances playTime once a second while non-live content is actually playing
	private void startMainIntervalTimer() {
		if (intervalTimer != null) {
			intervalTimer.cancel();
		}
		if (videoEngine == VLC_ENGINE) {
			// 200000 ms in 1000 ms steps gives about 200 ticks; onFinish restarts it, so it runs
			// until release cancels it.
			intervalTimer = new CountDownTimer(200000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (!isLivePlaying()) {
						// For example, 60 ticks of uninterrupted archive or film playback add
						// 60000 ms, while time spent paused, stalled or fast-rewinding adds
						// nothing.
						if (!playBackStalled && !playBackPaused && vlcMediacontrol.fast_rewind_time==0) {
							playTime = playTime + 1*1000;
						}
					}
				}

				@Override
				public void onFinish() {
					this.cancel();
					this.start();
				}
			};
			intervalTimer.start();
		}
	}

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

	public void stopPlayBack() {
        if (videoEngine == VLC_ENGINE && mMediaPlayer != null && mLibVLC != null) {
            // A player that is not playing is left alone, so the flags keep their current values.
            if (mMediaPlayer.isPlaying()) {
				// The listener is expected to skip the stop event caused by this deliberate stop.
				ignoreOneStopEvent = true; //stop will fire, and stop() listener will set playback stalled to true
                mMediaPlayer.stop();
                playBackPaused = true;
            }
        }
    }

    public void startPlayback(Uri videoUri) {
		startPlayback(videoUri, 0);
    }

	public void startPlayback(Uri videoUri, long startTime) {
		nowPlayingUrl = videoUri;
        waitForStartCommand = false;
        playBackPaused = false;
		if (videoEngine == VLC_ENGINE && mLibVLC != null) {
			// The previous media is freed before it is replaced, so only one Media is held at a
			// time.
			if (mMedia != null) mMedia.release();
			mMedia = new Media(mLibVLC, nowPlayingUrl);
			if (startTime > 0) {
				// startTime is in ms and the option takes seconds; integer division already
				// truncates, so 125500 ms gives start-time=125.
				mMedia.addOption(":start-time=" + Math.round(startTime / 1000));
			}
			mMediaPlayer.setMedia(mMedia);
            // The volume drops to zero before play starts, so the new stream fades in instead of
            // starting loudly.
            startSoftVolume();
			mMediaPlayer.play();
            vlcMediacontrol.showControl();
            vlcMediacontrol.checkPlayIcon();
		}
	}

	// fades the music stream volume in from zero over two seconds
	private void startSoftVolume() {
		audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// When a fade is restarted mid-fade, the earlier target is kept; otherwise the partly
		// lowered volume would become the new maximum.
		maxMusicVolume = ((maxMusicVolume == -1) ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : maxMusicVolume);
		currentMusicVolume = 0;
        // Ten steps of the target; a maximum of 15 gives steps of 1.5, so the volume climbs
        // through 1, 3, 4 and so on after each int cast.
        musicVolumeStep = (maxMusicVolume / 10f);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        if (softVolumeTimer != null) softVolumeTimer.cancel();
        // Ticks every 200 ms for 2000 ms, about ten steps; onFinish then sets the exact maximum in
        // case rounding fell short.
        softVolumeTimer = new CountDownTimer(2000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (audioManager != null) {
                    currentMusicVolume = (currentMusicVolume + musicVolumeStep);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentMusicVolume, 0);
                }
            }

            @Override
            public void onFinish() {
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
					// Resetting the sentinel makes the next fade read the current volume again.
					maxMusicVolume = -1;
                }
            }
        };
        softVolumeTimer.start();
	}

	private CountDownTimer softVolumeTimer;

	public void playPausePlayback() {
		if (videoEngine == VLC_ENGINE) {
			// A pending start or a control that asks for reload on touch reloads the stream
			// instead of toggling pause.
			if (waitForStartCommand || vlcMediacontrol.needToReloadOnTouch) {
					reloadPlayback();
			} else if (!playBackPaused && !playBackStalled && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				playBackPaused = true;
				if (videoEngine == VLC_ENGINE) {
					if (mContext != null) {
						Moovi m = (Moovi) mContext.getApplicationContext();
						if (m != null && m.getCurrentUser() != null) {
							Program currentProgram = m.getCurrentUser().currentProgram;
							Film currentVideo = m.getCurrentUser().currentVideo;
							if (!isVodPlaying() && currentProgram != null) {
								m.addMyContentTvRecord(mContext, (int) (playTime / 1000), false);
							} else if (isVodPlaying() && currentVideo != null) {
								m.addMyContentFilmRecord(mContext, (int) (playTime / 1000), false);
							}
						}
					}
				}
				Log.d("MOOVI", "startTimeshift: playTime = " + playTime);
				// Setting both flags to true makes the next call take the resume branch below.
				playBackStalled = true;
				vlcMediacontrol.checkPlayIcon();
			} else if (playBackPaused && playBackStalled && !mMediaPlayer.isPlaying()) {
				// For TV, a playTime of 0 means there is no position to resume from, so nothing
				// restarts; films resume regardless.
				if (playTime != 0 || isVodPlaying()) {
                    Program currentProgram = mooviApp.getCurrentUser().currentProgram;
                    Film currentVideo = mooviApp.getCurrentUser().currentVideo;
                    if (!isVodPlaying() && currentProgram != null) {
                        // TV resumes by requesting a fresh archive stream starting at playTime
                        // instead of unpausing, then removes the saved record for that program.
                        startTimeshift(playTime);
						if (videoEngine == VLC_ENGINE) {
							if (mContext != null) {
								Moovi m = (Moovi) mContext.getApplicationContext();
								if (m != null && m.getCurrentUser() != null) {
									m.removeMyContentTvRecord(mContext, currentProgram.channel.id, currentProgram.timeStart, false);
								}
							}
						}
                    } else if (isVodPlaying() && currentVideo != null) {
						if (videoEngine == VLC_ENGINE) {
							// Films unpause the existing player directly and then remove the saved
							// film record.
							mMediaPlayer.play();
                            playBackPaused = false;
							if (mContext != null) {
								Moovi m = (Moovi) mContext.getApplicationContext();
								if (m != null && m.getCurrentUser() != null) {
									m.removeMyContentFilmRecord(mContext, currentVideo.id, false);
								}
							}

                        }

                    }
                }
				vlcMediacontrol.checkPlayIcon();
			}
		}
	}

    public boolean isLivePlaying() {
        // With no media control, both isLivePlaying and isVodPlaying report true.
        if (vlcMediacontrol == null) return true;
        return vlcMediacontrol.live;
    }

    public boolean isVodPlaying() {
        if (vlcMediacontrol == null) return true;
        return vlcMediacontrol.vod;
    }

	public void loadChannel(int channelId) {
        // Stored before the parental check, so the id stays set even when the method returns early
        // for a PIN.
        mooviApp.getCurrentUser().currentChannelId = channelId;
        waitForStartCommand = false;

		stopPlayBack();
		resetPlaybackError();
		if (videoEngine == VLC_ENGINE && bufferingProgressBar != null) {
			bufferingProgressBar.setVisibility(View.VISIBLE);
		}

        vlcMediacontrol.setLive();

		//parental control
		int parentalControlVal = mooviApp.getCurrentUser().getCurrentChannel().parentControl;
		// Tuning to a channel rated below 18 forgets the last PIN; e.g. rating 16 clears it, and a
		// following 18 channel shows the popup and returns without any request.
		if (parentalControlVal < 18) Moovi.lastPinOk = false;
		if (parentalControlVal >= 18 && !Moovi.lastPinOk) {
			((TvActivity)mContext).showParentalPinPopup();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", Moovi.mooviLogin);
		params.put("authkey", mooviApp.getCurrentUser().authKey);
		params.put("cid", Integer.toString(channelId));
		// The "full" parameter is only added when showForbiddenContent equals 1.
		if (Moovi.showForbiddenContent == 1) {
			params.put("full", "1");
		}



		MyJsonObjectRequest channelRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("channel/url", params), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("MOOVI", "Response received");
							// A response carrying error_description is an error: critical codes
							// trigger a re-login, others show a dialog.
							if (response.has("error_description")) {
								if (Moovi.isErrorCritical(response.getInt("error"))) {
									try {
										mooviApp.reLogin(mContext);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									printError(response.getString("error_description")); //Показываем ошибку
								}
							} else {
								String url = response.getString("url");
								// An empty url means the server refused the stream; its
								// status_description is shown as a stream error instead of
								// playing.
								if (url.equals("")) {
									showPlaybackError(response.getString("status_description"));
								} else {
									startPlayback(Uri.parse(url));
								}

								User u = mooviApp.getCurrentUser();
								// The auth key expiry is refreshed on any non-error response,
								// including one with an empty url.
								if (u != null && u.valid) u.refreshAuthkeyExpire();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							printError(mContext.getString(R.string.connection_error));
						} catch (Exception e) {

						}
					}
				});
		volleyQueue.add(channelRequest);
	}

	/**
	 * Film loading skips the parental check; startFrom is a position in ms passed on to
	 * startPlayback.
	 */
	public void loadFilm(final int filmId, final long startFrom) {
		mooviApp.getCurrentUser().currentVideoId = filmId;
		stopPlayBack();
		resetPlaybackError();
		if (videoEngine == VLC_ENGINE && bufferingProgressBar != null) {
			bufferingProgressBar.setVisibility(View.VISIBLE);
		}
        vlcMediacontrol.setVod();
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", Moovi.mooviLogin);
		params.put("authkey", mooviApp.getCurrentUser().authKey);
		// The stream address comes from the cinema endpoint built from the film id, not from the
		// channel API.
		MyJsonObjectRequest filmRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getCinemaUrl("video/" + filmId + "/stream", params), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("MOOVI", "Response received");
							if (response.has("error_description")) {
								if (Moovi.isErrorCritical(response.getInt("error"))) {
									try {
										mooviApp.reLogin(mContext);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									printError(response.getString("error_description")); //Показываем ошибку
								}
							} else {
								String url = response.getString("url");
								if (url.equals("")) {
                                    showPlaybackError(response.getString("status_description"));
                                } else {
									startPlayback(Uri.parse(url), startFrom);
								}
								User u = mooviApp.getCurrentUser();
								if (u != null && u.valid) u.refreshAuthkeyExpire();
							}
						} catch (JSONException e) {
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							printError(mContext.getString(R.string.connection_error));
						} catch (Exception e) {

						}
					}
				});
		volleyQueue.add(filmRequest);
	}

	/**
	 * The parameter shadows the field, hence the explicit this. assignment.
	 */
	public void startTimeshift(final long playTime) {
		stopPlayBack();
        vlcMediacontrol.setArchive();
		this.playTime = playTime;
		resetPlaybackError();
		if (videoEngine == VLC_ENGINE && bufferingProgressBar != null) {
			bufferingProgressBar.setVisibility(View.VISIBLE);
		}

        //parental control
        int parentalControlVal = mooviApp.getCurrentUser().getCurrentChannel().parentControl;
        if (parentalControlVal < 18) Moovi.lastPinOk = false;
        if (parentalControlVal >= 18 && !Moovi.lastPinOk) {
            ((TvActivity)mContext).showParentalPinPopup();
            return;
        }

		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", Moovi.mooviLogin);
		params.put("authkey", mooviApp.getCurrentUser().authKey);
		params.put("cid", Integer.toString(mooviApp.getCurrentUser().currentChannelId));
		// The archive start is sent in seconds; 5000000 ms becomes time_start=5000.
		params.put("time_start", Long.toString(playTime / 1000));
		if (Moovi.showForbiddenContent == 1) {
			params.put("full", "1");
		}
		MyJsonObjectRequest channelRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("channel/record_url", params), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("MOOVI", "Response received");
							if (response.has("error_description")) {
								if (Moovi.isErrorCritical(response.getInt("error"))) {
									try {
										mooviApp.reLogin(mContext);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									printError(response.getString("error_description")); //Показываем ошибку
								}
							} else {
								String url = response.getString("url");
                                if (url.equals("")) {
                                    showPlaybackError(response.getString("status_description"));
                                } else {
                                    // rewrite an absolute-start archive url into a relative timeshift url
                                    Pattern p = Pattern.compile("(.*)\\/mono\\-([0-9]+)\\-[0-9a-z]+\\.m3u8\\?token\\=(.*)");
                                    Matcher m = p.matcher(url);
                                    if (m.find()) {
                                        // Seconds between now and the start in the url; with now
                                        // 5000 and a start of 4900 the offset is 100, giving
                                        // .../mono-timeshift_rel-100.m3u8?token=....
                                        int offsetSeconds = (int) (System.currentTimeMillis() / 1000) - Integer.parseInt(m.group(2));
                                        // A negative offset means the start lies in the future, so
                                        // the activity switches back to the live channel and
                                        // nothing is played here.
                                        if (offsetSeconds < 0) {
											((TvActivity)mContext).throwToChannel(mooviApp.getCurrentUser().currentChannelId, true);
											return;
                                        } else {
											// Offsets under 20 s are raised to 20; a start of 4990
											// with now 5000 yields timeshift_rel-20.
											if (offsetSeconds < 20) offsetSeconds = 20;
											url = m.group(1) + "/mono-timeshift_rel-" + offsetSeconds + ".m3u8?token=" + m.group(3);
											Log.d("MOOVI", "new timeshift offset = " + offsetSeconds);
										}
                                    }

                                    startPlayback(Uri.parse(url));
                                    User u = mooviApp.getCurrentUser();
                                    // Unlike loadChannel, the expiry here is refreshed only when a
                                    // non-empty url was received.
                                    if (u != null && u.valid) u.refreshAuthkeyExpire();
                                }
                            }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							printError(mContext.getString(R.string.connection_error));
						} catch (Exception e) {

						}
					}
				});
		volleyQueue.add(channelRequest);
	}

	private void showPlaybackError(String text) {
		if (mContext != null) {
			((PlaybackActivity)mContext).showStreamError(text);
            if (vlcMediacontrol != null) vlcMediacontrol.playbackError();
		}
	}

	private void resetPlaybackError() {
		if (mContext != null) {
			((PlaybackActivity)mContext).showStreamError("");
            if (vlcMediacontrol != null) vlcMediacontrol.playbackOk();
		}
	}

    public void requestNewCurrentProgram(long timeStart) {
        ((PlaybackActivity)mContext).requestNewCurrentProgram(mooviApp.getCurrentUser().currentChannelId, timeStart, true);
    }

	public void setDefaultAudioTrack() {
		try {
			Moovi app = ((Moovi)mContext.getApplication());
			if (vlcMediacontrol != null && vlcMediacontrol.live) {
				Channel channel = app.getCurrentUser().getChannelById(app.getCurrentUser().currentChannelId);
				if (channel != null) {
					// If nothing was chosen yet (0) and the player reports a track above 0, that
					// track is remembered without calling setAudioTrack; e.g. 0 and 2 stores 2,
					// while a saved 3 is applied to the player.
					if (channel.selectedTrack == 0 && getMediaPlayer().getAudioTrack() > 0) {
						channel.selectedTrack = getMediaPlayer().getAudioTrack();
					} else {
						setAudioTrack(channel.selectedTrack);
					}
				}
			} else if (vlcMediacontrol != null && vlcMediacontrol.vod) {
				Film film = app.getCurrentUser().currentVideo;
				if (film != null) {
					if (film.selectedTrack == 0 && getMediaPlayer().getAudioTrack() > 0) {
						film.selectedTrack = getMediaPlayer().getAudioTrack();
					} else {
						setAudioTrack(film.selectedTrack);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAudioTrack(int id) {
        try {
            // The track is applied to the player first; the channel or film then remembers it and
            // it is written to the app's cache by id.
            getMediaPlayer().setAudioTrack(id);

			Moovi app = ((Moovi)mContext.getApplication());
			if (vlcMediacontrol != null && vlcMediacontrol.live) {
				Channel channel = app.getCurrentUser().getCurrentChannel();
				if (channel != null) {
					channel.selectedTrack = id;
				}
				app.storeChannelTrackInCache(channel.id, id);
			} else if (vlcMediacontrol != null && vlcMediacontrol.vod) {
				Film film = app.getCurrentUser().currentVideo;

				if (film != null) {
					film.selectedTrack = id;
				}
				app.storeFilmTrackInCache(film.id, id);
			}


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	public void fillCurrentChannelWithAudioTracks(MediaPlayer.TrackDescription[] audioTracks) {
		Channel channel = mooviApp.getCurrentUser().getCurrentChannel();
		if (channel == null || audioTracks == null) return;
		// The list is replaced, not appended; a null array or no current channel leaves it
		// unchanged.
		channel.audiotracks.clear();
		for (MediaPlayer.TrackDescription track : audioTracks) channel.audiotracks.add(track);
	}
	public void fillCurrentFilmWithAudioTracks(MediaPlayer.TrackDescription[] audioTracks) {
		Film film = mooviApp.getCurrentUser().currentVideo;
		if (film == null || audioTracks == null) return;
		film.audiotracks.clear();
		for (MediaPlayer.TrackDescription track : audioTracks) film.audiotracks.add(track);
	}
	public void printError(String msg) {
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
			// Cancelable dialog with no buttons; closing it has no further effect.
			ad.setTitle("Ошибка!").setMessage(msg).setIcon(R.mipmap.ic_launcher).setCancelable(true);
			AlertDialog alert = ad.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void printErrorWithLogout(String msg) {
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
			ad.setTitle("Ошибка!").setMessage(msg).setIcon(R.mipmap.ic_launcher).setCancelable(true).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						// Back or an outside tap cancels the dialog and starts a re-login.
						public void onCancel(DialogInterface dialog) {
							if (mContext != null) {
								((Moovi) mContext.getApplication()).reLogin(mContext);
							}
						}
					});

			AlertDialog alert = ad.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reloadPlayback() {
		if (mContext instanceof TvActivity) {
            // In the TV activity an archive program that is not live restarts at playTime;
            // otherwise the live channel is loaded again.
            if (mooviApp.getCurrentUser().currentProgram != null && !isLivePlaying()) {
                startTimeshift(playTime);
            } else {
                loadChannel(mooviApp.getCurrentUser().currentChannelId);
            }
        } else if (mContext instanceof  VideoActivity) {
            Film currentFilm  = mooviApp.getCurrentUser().currentVideo;
            // within the last minute of a film: move to the next episode or close
            if (currentFilm.duration > 0 && (currentFilm.duration - 1*60*1000) <= playTime) {
				// A finished film jumps to the next episode from 0; with no next one the activity
				// closes with doNotSaveCache set.
				if (currentFilm.hasNextSerie()) {
					((VideoActivity) mContext).throwToFilm(currentFilm.getNextSerieId(), 0, true);
				} else {
					((VideoActivity) mContext).doNotSaveCache = true;
					((VideoActivity) mContext).finish();
				}
			} else {
                // Otherwise the same film is requested again and resumes at playTime.
                loadFilm(mooviApp.getCurrentUser().currentVideoId, playTime);
            }
        }
	}

}
