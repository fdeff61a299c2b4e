/*
 * Loads, expands and saves a shared playlist as a background intent service, handling one request
 * at a time on the IntentService worker thread and reporting each outcome as a local broadcast.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers.
 * The loaded or expanded playlist is kept in a static field that the expand and save actions read,
 * so a successful load or a call to setCurrentPlaylist must come first. A cancel intent is handled
 * at once in onStartCommand, which flags the loader and expander that the worker checks after each
 * step.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59718_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for action and broadcast names; the preferences file name is this prefix with
	 * its trailing dot cut off by substring(0, lastIndexOf('.')).
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist and the expand
	 * and save actions read.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared within an instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Used for both loading and saving; onDestroy leaves it running while status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio59718_PlaylistManager() {
		super("Audio59718_PlaylistManager");
	}

	static PlaylistStatus readStatus(ContextWrapper parentContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parentContext.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so another component calling readStatus right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running request. The cancel intent is still passed to
		// super, but onHandleIntent matches no branch for it and does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress completes even when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent passes 0,
				// which skips the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns, so even a successfully
				// loaded playlist is discarded and reported as CANCELLED_LOADING.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Reached with status NOT_FOUND, STALE or ERROR_LOADING, which the broadcast
					// carries in EXTRA_STATUS.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.playlistId;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra yields 0, and getStringArray throws Resources.NotFoundException
				// for that id, so callers must supply all four array ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field so that a cancel intent handled on the main thread
						// can reach the running expander.
						if ((expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder)) != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copies the current index, shuffle and repeat modes and playback
							// position, so playback resumes at the same place in the expanded
							// list.
							expander.currentIndex = playlist.getCurrentIndex();
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.position = playlist.position;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Order matters: the status becomes EXPANDED, AudioService is told, and the
				// broadcast replaces currentPlaylist before any save. The save uses the expanded
				// playlist directly.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell a cancellation from a failure; the filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver that calls getCurrentPlaylist gets the
			// expanded playlist.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers see the loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns null unless the file loads and is within maxAgeMillis. A cancelled load returns early
	 * and leaves status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// A saved playlist older than the allowed age (or dated in the future) is stale
				long ageMillis = currentTimeMillis - loader.timestamp;
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before the load
				// started, ageMillis is 90,000,000, which exceeds the limit, so the result is
				// STALE and null.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
	 * falls through to ERROR_SAVING and an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load, which onDestroy then leaves running because
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Max age 0 makes the load accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context parentContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, parentContext, Audio59718_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Also reports true while expanding.
	 */
	static boolean isLoading(ContextWrapper parentContext) {
		final PlaylistStatus status = readStatus(parentContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper parentContext) {
		final PlaylistStatus status = readStatus(parentContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also reports true while expanding, because an expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper parentContext) {
		final PlaylistStatus status = readStatus(parentContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
