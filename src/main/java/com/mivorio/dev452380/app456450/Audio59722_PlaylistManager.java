/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and its
 * helpers. The static currentPlaylist connects the steps: a successful load or expand stores its
 * result there, and later EXPAND and SAVE requests read it, so a LOAD (or setCurrentPlaylist) must
 * come first. CANCEL is acted on in onStartCommand on the main thread by flagging and cancelling
 * the running worker objects.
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
 * Loads, expands and saves the playlist used by the audio player
 */
public class Audio59722_PlaylistManager extends IntentService {
	/**
	 * Action names and the shared-preferences file name both come from this prefix; that file name
	 * is the prefix without its trailing dot. Extra keys use EXTRA_PREFIX instead, which is a
	 * different string, so receivers must build extra keys from it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app456450.PlaylistManager.";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist; the worker thread writes it in broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. It is never reset, so once set it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	public Audio59722_PlaylistManager() {
		super("Audio59722_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is above 0, so a load from this intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName ) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Audio59722_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", status);
	}

	/**
	 * The preferences name must match the one in readStatus, or status readers see only UNKNOWN.
	 */
	private void putStatusPref(String keyName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file can still be written when the service is
		// destroyed. Any running or pending expander is always cancelled.
		if(status!=PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent: set a
		// volatile flag and cancel any running loader or expander
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(
                intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD" ).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName = intent.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets it to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX
								+ "extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000	);
				// Check filename
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName,maxAgeMillis );

					// Cancellation wins over a result. A playlist loaded just before the cancel is
					// not broadcast, although loadPlaylist may already have passed it to
					// AudioService. The expander test covers an expander left over from an earlier
					// EXPAND in this instance.
					if (cancelled || (loader!=null && loader.isCancelled()) ||
							(expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						// Covers NOT_FOUND, STALE and ERROR_LOADING, as well as a cancelled
						// loader; the status extra tells receivers which one happened.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND" ).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a later reassignment of the static field cannot
				// change which playlist this request expands.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                final String playlistId = playlist.playlistId;
				Playlist newPlaylist = null;
				final int filesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent
						.getIntExtra(
								EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent
						.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null file name passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean savePlaylist = !"".equals(fileName) && 
						intent.getBooleanExtra(
						EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(
								playlist.playlistId, playlist.folder);
						if (expander != null) {
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// The current playlist's metadata is copied onto the expander before
							// expand so that the built playlist keeps it.
							playlistExpander.title = playlist.title;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.artworkUrl = playlist.artworkUrl;
							newPlaylist = playlistExpander.expand(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// Order matters: the status is set first, then AudioService is notified, then
					// the broadcast stores newPlaylist in currentPlaylist. An optional save
					// follows and moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Inform the player that the playlist has been expanded
					AudioService.onPlaylistExpanded(newPlaylist);

					broadcastPlaylistExpanded(newPlaylist);

					if (savePlaylist) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ((ACTION_PREFIX + "action.SAVE" ).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				// Fails with ERROR_SAVING and an error broadcast when no playlist has been loaded
				// or the file name is null or empty.
				savePlaylist(currentPlaylist, fileName);
			} else if ((ACTION_PREFIX + "action.CANCEL")
					.equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the result is not
	 * stale; otherwise returns null and leaves the reason in status. Example: with maxAgeMillis
	 * 86,400,000 and startTime minus timestamp equal to 90,000,000, the playlist is stale. A
	 * timestamp later than startTime gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that a cancel can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this,
						fileName);
				// A cancelled load that did not fail leaves the status at LOADING here; the caller
				// then sets CANCELLED_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = startTime - loader.timestamp;

					// Consider the loaded playlist stale if
					// maxAgeMillis > 0 and its timestamp is later than
					// startTime or its age exceeds maxAgeMillis
					boolean stale = (maxAgeMillis > 0) &&
							(ageMillis < 0 || ageMillis > maxAgeMillis);

					// The playlist goes to AudioService before the caller checks for cancellation.
					if (!stale) {
						playlist = loader
								.createPlaylist(this);
						// When the loader was cancelled, no status is set here and null is
						// returned.
						setStatus(PlaylistStatus.FRESH);
						// Signal player that a new playlist has been
						// loaded
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Kept apart from ERROR_LOADING because FileNotFoundException is an IOException,
				// and this catch must come before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist. The SAVING status keeps onDestroy
	 * from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,
						fileName);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			broadcastPlaylistSaved(fileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PREFIX
				+ "broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * The broadcast carries the status field as it is when sent, so callers must set the error
	 * status before calling this. The file name and playlist ID are added only when they are not
	 * null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",
				status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
					playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(ACTION_PREFIX
				+ "broadcast.PLAYLIST_NOT_LOADED");
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotLoadedIntent.putExtra(
				EXTRA_PREFIX + "extra.STATUS",
				status.name());
		playlistNotLoadedIntent.putExtra(
				EXTRA_PREFIX + "extra.FILENAME",
				fileName);
		localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}

	private void broadcastPlaylistLoaded(final String fileName,
			Playlist playlist) {
		if (playlist != null) {
			final Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(ACTION_PREFIX
					+ "broadcast.PLAYLIST_LOADED");
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the result here is what makes it available to later EXPAND and SAVE
			// requests.
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
					fileName);
			playlistLoadedIntent.putExtra(
					EXTRA_PREFIX + "extra.PLAYLIST_ID",
					playlist.playlistId);
			localBroadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent playlistExpandedIntent = new Intent();
		playlistExpandedIntent.setAction(ACTION_PREFIX
				+ "broadcast.PLAYLIST_EXPANDED");
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before receivers are told.
        currentPlaylist = playlist;
        playlistExpandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                playlist.playlistId);
        localBroadcastManager.sendBroadcast(playlistExpandedIntent);
    }


}
