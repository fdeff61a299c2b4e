/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a saved
 * playlist through Playlist.PlaylistLoader and turns it down if it is older than the given max
 * age, EXPAND builds a larger playlist from string-array resources on top of the static current
 * playlist with Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each
 * outcome goes out as a local broadcast. Each status change is also committed to shared
 * preferences, so the static readStatus helpers can report it from any context. CANCEL is handled
 * in onStartCommand on the main thread, so it can reach a loader or expander that the worker
 * thread is still using.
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

/**
 * Manages the loading, expansion and saving of playlists.
 */
public class Audio59720_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names are built on this prefix; the extra keys below spell out their
	 * own prefix and do not start with it.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev452380.app456450.Audio59720.PlaylistManager.";
	//--Actions accepted
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand as it arrives, instead of waiting in the queue behind a
	 * running request.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	/** Extra for LOAD, EXPAND, SAVE. String. The filename to load, expand or save. Required for LOAD and SAVE; optional for EXPAND. */
	static final String EXTRA_FILENAME = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME";
	/** Extra for LOAD. Long. A saved playlist older than this many milliseconds is treated as stale and not loaded. 0 or less disables the check. Default is a day. */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra for EXPAND. Int. String-array resources holding the files, titles, descriptions and track types to expand the playlist with. */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra for EXPAND. Boolean. Whether to save the expanded playlist to {@link #EXTRA_FILENAME}. Default is false. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//--Broadcasts sent
	/** The playlist was loaded successfully. Returns the {@link Playlist}'s ID (in {@link #EXTRA_PLAYLIST_ID}) and filename (in {@link #EXTRA_FILENAME}) in the extras. */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	/** The playlist could not be loaded. Returns a {@link PlaylistStatus PlaylistStatus code} (in {@link #EXTRA_STATUS}) and the filename of the playlist that didn't load (in {@link #EXTRA_FILENAME}) in the extras. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	/** The playlist expanded successfully. Returns the {@link Playlist}'s ID in {@link #EXTRA_PLAYLIST_ID}. */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	/** The playlist was saved successfully. Returns the filename that it was saved to in {@link #EXTRA_FILENAME}. */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	/** An error occurred loading, expanding, saving or elsewhere. Returns {@link PlaylistStatus PlaylistStatus code} in the extras. */
	static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	/**
	 * Holds the enum's name() string, not the enum itself; readers can convert it back with
	 * PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.PLAYLIST_ID";

	/** The last playlist that was successfully loaded or expanded. */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, before any intent is handled; every broadcast here goes through it and
	 * stays inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	//Last status
	/**
	 * The same preferences file is read by the static readStatus, which is how callers outside the
	 * service see the last status.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev452380.app456450.Audio59720.PlaylistManager";
	private static final String STATUS_ID = "STATUS";
	/**
	 * Used for both loading and saving; onDestroy checks for SAVING so that it does not mark a
	 * loader that is writing a file as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by CANCEL and checked by the worker thread after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Audio59720_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent.
		super("Audio59720_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a pending or running load is stopped, by setting the loader's state directly; an
		// expander still pending or running is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, so a CANCEL takes effect even while
		// onHandleIntent is busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to IntentService and queued;
		// onHandleIntent has no branch for CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// A cancellation seen here, whether from the flag, the loader or an expander
					// left from an earlier EXPAND, outranks the load result, even a non-null one.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							broadcastPlaylistLoaded(result, filename);
						} else {
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent errorIntent = new Intent();
							// Unlike broadcastError, this uses the NOT_LOADED action and always
							// carries the filename.
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a later change to currentPlaylist does not
				// affect this expansion.
				Playlist origPlaylist = currentPlaylist;
				boolean save = false;
				Playlist result = null;
				if (origPlaylist != null) {
					// Kept so that errors after the expansion are still reported against the
					// original playlist's ID.
					final String origPlaylistId = origPlaylist.playlistId;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be true and a filename that is not "".
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// The flag is checked only once, before expanding; the return skips all later
					// reporting.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.playlistId);
						return;
					} else if (origPlaylist != null) {
						Resources rsrcs = getResources();
						if (rsrcs != null) {
							// The expander starts from the original playlist's ID and folder and
							// copies its author, artwork URL, description and link, so the built
							// playlist keeps them.
							expander = new Playlist.PlaylistExpander(origPlaylist.playlistId, origPlaylist.folder);
							if (expander != null) {
								String[] files = rsrcs.getStringArray(filesResId);
								String[] titles = rsrcs.getStringArray(titlesResId);
								String[] descriptions = rsrcs.getStringArray(descriptionsResId);
								String[] trackTypes = rsrcs.getStringArray(trackTypesResId);

								expander.author = origPlaylist.author;
								expander.artworkUrl = origPlaylist.artworkUrl;
								expander.description = origPlaylist.description;
								expander.link = origPlaylist.link;

								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancellation during expand() outranks any result it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist; currentPlaylist is replaced
							// only inside broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(result);
							broadcastPlaylistExpanded(result);
							// Saving happens after the EXPANDED broadcast, so receivers get it
							// before SAVED or ERROR.
							if (save) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself reports ERROR_SAVING when currentPlaylist or the filename is
				// null or empty.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a Playlist only when the load neither failed nor was cancelled and the playlist is
	 * not stale; otherwise it returns null and leaves the status at STALE, NOT_FOUND or
	 * ERROR_LOADING, or at LOADING after a cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with maxAge 86400000 and a timestamp 25 hours before now, age is
					// 90000000, which is more than maxAge, so the status is STALE; a timestamp
					// after now gives a negative age and is also stale; a maxAge of 0 skips the
					// check.
					long age = (now - loader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch has to come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Success sets SAVED, broadcasts it and returns; every other path, including a null playlist
	 * or a null or empty filename, falls through to ERROR_SAVING and a BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so while the save runs onDestroy sees this loader and the
			// SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is committed right away, so readStatus sees it as soon as setStatus
		// returns.
		writeStatus(STATUS_ID, this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes here only for a non-null expanded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes on the calling thread, which here is the worker thread, not the
				// main one.
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_ID)) {
			// The stored string comes from writeStatus's name(), and valueOf turns it back into
			// the enum.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_ID, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio59720_PlaylistManager.class);
		intent.putExtra(Audio59720_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a load started from this intent accepts
		// any timestamp.
		intent.putExtra(Audio59720_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Sets the playlist that later EXPAND and SAVE requests work from.
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
