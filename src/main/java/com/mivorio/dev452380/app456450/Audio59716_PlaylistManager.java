/*
 * Background service that loads a playlist file, expands the loaded playlist from string-array
 * resources and saves it. Each outcome is reported through local broadcasts and through a status
 * name kept in shared preferences. Work intents run one at a time on the worker thread in
 * onHandleIntent, while a cancel intent is caught earlier in onStartCommand on the main thread and
 * flags the running loader or expander. The current playlist sits in a static field, so a later
 * expand or save in the same process works on the result of the last successful load or expand.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59716_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names only; the extra keys below are spelled out in full and
	 * do not use it.
	 */
	private static final String PREFIX_NAME = "com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.";

	/**
	 * Preferences file holding the status under PREF_STATUS, so the static readers can see the
	 * status without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev452380.app456450.Audio59716.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_CANCEL = PREFIX_NAME+"action.CANCEL";
	private static final String ACTION_LOAD = PREFIX_NAME+"action.LOAD";
	private static final String ACTION_EXPAND = PREFIX_NAME+"action.EXPAND";
	private static final String ACTION_SAVE = PREFIX_NAME+"action.SAVE";

	/**
	 * Carries STATUS_EXTRA, plus FILENAME_EXTRA or PLAYLIST_ID_EXTRA when the caller has one.
	 */
	public static final String ERROR_ACTION = PREFIX_NAME+"broadcast.ERROR";

	public static final String PLAYLIST_LOADED_ACTION = PREFIX_NAME+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX_NAME+"broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_ACTION = PREFIX_NAME+"broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_ACTION = PREFIX_NAME+"broadcast.PLAYLIST_SAVED";

	public final static String FILENAME_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME";
	public final static String PLAYLIST_ID_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.PLAYLIST_ID";
	public final static String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String FILES_RES_ID_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String STATUS_EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives each service instance; replaced by a successful load or expand or by
	 * setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so the main-thread cancel path can reach whichever task is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcast;
	
	private volatile boolean cancelled;  // If true, stop loading and expanding

	public Audio59716_PlaylistManager() {
		super("Audio59716_PlaylistManager");
	}


	/**
	 * Creates an intent that starts this service to load a playlist from a file, whatever its age.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio59716_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A maximum age of 0 takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so a file of
		// any age is accepted.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Cancelled; nothing to do
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Age runs from the moment loading began back to the loader's timestamp; e.g.
					// loadTime 1,000,000 and timestamp 400,000 give 600,000 ms, accepted under the
					// one-day default, while a negative age is rejected unless the limit is 0 or
					// less.
					final long age = loadTime-loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the load was cancelled, failed, was stale or the file was missing; the status
		// set above tells these apart.
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefixName() {
		return PREFIX_NAME;
	}

	/**
	 * Lets other code supply the playlist that a later expand or save intent will use.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio59716_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		IOException ex = null;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					ex = e;
					e.printStackTrace();
				}
			}
		}
		// Reached both when saving threw and when the arguments were invalid; in the second case
		// no SAVING status was written by this method.
		if (ex != null || playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field and the preferences together, so broadcasts built from the field and the
	 * static readers agree.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcast.sendBroadcast(intent);
	}

	private void saveStatus(final String pref, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so each caller sets the error status before calling this.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcast.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		// The three checks read the stored status rather than a field, so any component with a
		// context can ask without a service instance.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so the broadcast manager exists before any intent reaches onHandleIntent.
		broadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is doing the save and is left running; otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING through the error broadcast instead of a not-loaded
					// broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(FILENAME_EXTRA, filename);
							loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.playlistId);
							broadcast.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						broadcast.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null, expandedPlaylist = null;
				playlist = loadedPlaylist;
				final String loadedId = playlist != null ? playlist.playlistId : null;
				final boolean save;
				if (playlist != null) {
					// Missing ids default to 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA,
							0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,
							0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,
							0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off; a null filename still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					save = ("".equals(filename) ?
							false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					// A cancel that arrived before this intent ran stops expanding before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand can cancel it; it is given the
							// folder, URL parts, title format and extra of the loaded playlist.
							expander = new Playlist.PlaylistExpander(loadedId, playlist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.urlPrefix = playlist.urlPrefix;
								expander.titleFormat = playlist.titleFormat;
								expander.urlSuffix = playlist.urlSuffix;
								expander.extra = playlist.extra;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save
							// intent writes the expanded form.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.playlistId);
							broadcast.sendBroadcast(expandedIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because queued intents run one after
			// another, so a cancel reaching onHandleIntent would only arrive after the task it
			// should stop.
			if (Audio59716_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// task still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}


}
