/*
 * Runs queued load, expand and save requests for playlists one at a time on the IntentService
 * worker thread, while cancel requests are acted on at once in onStartCommand. A load reads a file
 * through a PlaylistLoader and may reject it as too old, an expand builds a larger playlist from
 * four string-array resources through a PlaylistExpander, and a save writes the current playlist
 * back through a loader. Each step records its progress with setStatus, which keeps the status
 * both in a field and in private SharedPreferences, so the static query methods can read it
 * without a service instance. Results reach listeners only as local broadcasts, and the static
 * currentPlaylist carries the playlist from a load to a later expand or save.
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
 * This service handles the loading, saving and expanding of playlists.
 * Actions are asynchronous (except cancellation, which is immediate) and interested parties normally need to listen
 * for broadcasts to know when they are completed.  The last playlist loaded or expanded is retained.
 */
public class Audio59724_PlaylistManager extends IntentService {
		/**
		 * Set to true by onStartCommand on the main thread and read by onHandleIntent on the
		 * worker thread, hence volatile.
		 */
		private volatile boolean cancelled;
		/**
		 * Kept in step with the persisted copy by setStatus; the broadcast methods send its name
		 * as EXTRA_STATUS.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
		 * cancelled from another thread.
		 */
		private volatile Playlist.PlaylistLoader fileStore;
		private volatile Playlist.PlaylistExpander expander;
		/**
		 * Static, so it outlives each service instance; replaced when a loaded or expanded
		 * broadcast is sent and by setCurrentPlaylist.
		 */
		private static Playlist currentPlaylist; // the last loaded/expanded playlist
		private LocalBroadcastManager broadcaster;
		
		/**
		 * Prefix for the action and broadcast names only; the EXTRA_ names below use a different
		 * prefix without Audio59724.
		 */
		public static String getActionPrefix(){
				return "com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.";
		}
		public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; // Load a playlist file
		public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; // Expand the last Playlist
		public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; //Save the last Playlist
		public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; //Cancel the current activity
		public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
		/**
		 * Only a positive value turns on the age check in loadPlaylist; when the extra is absent
		 * onHandleIntent uses one day.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age of the playlist file
		public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.PLAYLIST_ID"; // ID for last loaded/expanded Playlist
		public static final String EXTRA_STATUS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS";
		private static final String PREFERENCES_NAME = "com.mivorio.dev452380.app456450.Audio59724.PlaylistManager";
		private final static String KEY_STATUS = "STATUS";
		public Audio59724_PlaylistManager() {
				super("Audio59724_PlaylistManager");
		}

		static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context, Audio59724_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Zero disables the age check, so a file of any age is accepted.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}

		/**
		 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a
		 * cancelled load sets no status here, so the caller's status stands.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillis) {
				Playlist playlist = null;
				// A fresh loader per load, stored in the field so a cancel arriving during load
				// can reach it.
				fileStore = new Playlist.PlaylistLoader();
				if (fileStore != null) {
						try {
								// Taken before reading, so the age is measured from when the load
								// began.
								long timeLoaded = System.currentTimeMillis();
								fileStore.load(this, filename);
								if ((fileStore.isCancelled() || fileStore.hasFailed())) {
										if (fileStore.hasFailed()) {
												setStatus(PlaylistStatus.ERROR_LOADING);
										}
										playlist = null;
								}else{
										// The timestamp is read from the loader only after a
										// successful load.
										long ageMillis = timeLoaded - fileStore.timestamp;
										// Worked case: maxAgeMillis 86400000 and ageMillis
										// 90000000 gives STALE; a negative age, from a timestamp
										// later than the load start, is also stale. The playlist
										// stays null, so the caller sends a not-loaded broadcast
										// carrying STALE.
										if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
												// file is too old
												setStatus(PlaylistStatus.STALE);
										}else{
												playlist = fileStore.createPlaylist(this);
												setStatus(PlaylistStatus.FRESH);
												AudioService.onPlaylistLoaded(playlist);
										}
								}
						} catch (FileNotFoundException e) {
								setStatus(PlaylistStatus.NOT_FOUND);
								playlist = null;
						}
						catch (IOException ioException) {
								ioException.printStackTrace();
								setStatus(PlaylistStatus.ERROR_LOADING);
								playlist = null;
						}
				}
				return playlist;
		}

		/**
		 *
		 * @return the current PlaylistStatus, if any is recorded
		 */
		static PlaylistStatus readStatus(ContextWrapper contextWrapper){
				PlaylistStatus result = PlaylistStatus.UNKNOWN;
				SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				// Without a stored value the result stays UNKNOWN.
				if (preferences != null && preferences.contains(KEY_STATUS)){
						String current = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
						// valueOf throws IllegalArgumentException if the stored text is not a
						// PlaylistStatus name.
						result = PlaylistStatus.valueOf(current);
				}
				return result;
		}

		/**
		 *
		 * @return true if a load/expansion is underway
		 */
		static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
				// Reads the persisted status, so it reflects only what the service last stored.
				PlaylistStatus status = readStatus(contextWrapper);
				return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		/**
		 *
		 * @return true if a save/expansion is underway
		 */
		static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
				PlaylistStatus status = readStatus(contextWrapper);
				return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

		/**
		 *
		 * @return true if an expansion is underway
		 */
		static boolean isExpanding(ContextWrapper contextWrapper){
				PlaylistStatus status = readStatus(contextWrapper);
				return status == PlaylistStatus.EXPANDING;
		}

		/**
		 * @return the last loaded or expanded playlist
		 */
		static Playlist getCurrentPlaylist() {
				return currentPlaylist;
		}

		static void setCurrentPlaylist(Playlist playlist) {
				currentPlaylist = playlist;
		}

		@Override
		public void onCreate() {
				super.onCreate();
				// get a broadcaster
				broadcaster = LocalBroadcastManager.getInstance(this);
		}
		@Override
		public void onDestroy() {
				// ensure abandoned uncompleted loads don't carry on
				if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())){
						fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null && (expander.isPending() || expander.isRunning())){
						expander.cancel();
				}
			super.onDestroy();
		}
	@Override
	protected void onHandleIntent(Intent intent) {
			// Intents arrive here in the order they were started; a cancel has already been
			// handled in onStartCommand.
			if (intent != null) {
					String action = intent.getAction();
					if (ACTION_LOAD.equals(action)) {
							final String filename = intent.getStringExtra(EXTRA_FILENAME);
							final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
							setStatus(PlaylistStatus.LOADING);
							// Passing null to broadcastError means the error carries no filename
							// extra.
							if (filename == null || "".equals(filename)) {
									setStatus(PlaylistStatus.ERROR_LOADING);
									broadcastError(filename, null);
									return; // bail out
							}else{
									Playlist playlist  = loadPlaylist(filename, maxAgeMillis);
									// Checked after loading, so a cancel replaces whatever status
									// loadPlaylist set with CANCELLED_LOADING.
									if (cancelled || (fileStore != null && fileStore.isCancelled())
										|| (expander != null && expander.isCancelled())){
											setStatus(PlaylistStatus.CANCELLED_LOADING);
											// broadcast an error and bail out
											broadcastError(filename, null);
											return;
									}
									// A null playlist means stale, not found or failed; the
									// not-loaded broadcast carries that status.
									if (playlist != null){
										// broadcast that the playlist was loaded and pass the playlist id
										broadcastPlaylistLoaded(playlist, filename);
									}else{
											broadcastPlaylistNotLoaded(filename);
									}
							}
					}else if (ACTION_EXPAND.equals(action)){
							setStatus(PlaylistStatus.EXPANDING);
							// Copied to a local so a concurrent setCurrentPlaylist cannot change
							// it mid-expansion.
							final Playlist playlist = currentPlaylist;
							// add in tracks to the playlist
							Playlist expanded = null;
							if (playlist != null) {
									// resource ids of the track arrays
									int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
									int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
									int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
									int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
									String filename = intent.getStringExtra(EXTRA_FILENAME);
									// For example, a null filename with the flag set yields true;
									// savePlaylist then rejects it and reports ERROR_SAVING.
									boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
									// check isn't cancelled
									if (cancelled) {
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);
											broadcastError(null, playlist.playlistId);
											return;
									}else {
											// passed a valid playlist ?
											if (playlist != null) {
													Resources resources = getResources();
													if (resources != null) {
															// Stored in the field so onStartCommand or onDestroy
															// can cancel it while expand runs.
															expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
															if (expander != null) {
																	String[] filenames = resources.getStringArray(filesResId);
																	String[] titles = resources.getStringArray(titlesResId);
																	String[] descriptions = resources.getStringArray(descripResId);
																	String[] trackTypes = resources.getStringArray(trackTypeResId);
																	// The expander starts with only the id and folder,
																	// so the album metadata is copied over before
																	// expanding.
																	expander.artist = playlist.artist;
																	expander.artworkUrl = playlist.artworkUrl;
																	expander.album = playlist.album;
																	expander.genre = playlist.genre;
																	// expand !
																	expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
															}
													}
											}
									}
									// A cancel during expansion wins even if a playlist was built.
									if (expander != null && expander.isCancelled()) {
											// broadcast an error and bail out
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);
											broadcastError(null, playlist.playlistId);
											return;
									}
									// Status, the AudioService notice and the broadcast all come
									// before any save, so listeners learn of the expansion even if
									// saving then fails.
									if (expanded != null){
											setStatus(PlaylistStatus.EXPANDED);
											AudioService.onPlaylistExpanded(expanded);
											// broadcast that the array was expanded and pass the playlist id
											broadcastPlaylistExpanded(expanded);
											// save it if required
											if (saveAfterExpanding){
													savePlaylist(expanded, filename);
											}
									}else{
											setStatus(PlaylistStatus.ERROR_EXPANDING);
											broadcastError(null, playlist.playlistId);
									}
							}else{
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									broadcastError(null, null);
									return;
							}
					}else if (ACTION_SAVE.equals(action)){
							// Saves whatever playlist is current; savePlaylist reports an error if
							// none is held.
							setStatus(PlaylistStatus.SAVING);
							savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
					else if (ACTION_CANCEL.equals(action)) {
							// cancellation is handled in onStartCommand
					}
			}
	}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
				// Runs on the main thread before the intent is queued, so a cancel takes effect
				// while the worker is still busy.
				if (intent != null){
						String action = intent.getAction();
						if (ACTION_CANCEL.equals(action)){
								// end any cancellable operation now in progress
								cancelled = true;
								if (fileStore != null){
										fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
								}
								if (expander != null){
										expander.cancel();
								}
								// The cancel intent is still passed to super and queued, and
								// onHandleIntent ignores it.
								stopSelf();
						}
				}
				return super.onStartCommand(intent, flags, startId);
		}
		/**
		 * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the
		 * new playlist.
		 */
		private void broadcastPlaylistLoaded(Playlist playlist, String filename){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcaster.sendBroadcast(broadcast);
		}
		private void broadcastPlaylistNotLoaded(String filename){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Lets receivers tell stale, missing and failed loads apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
		}

		private void broadcastPlaylistExpanded(Playlist playlist){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcaster.sendBroadcast(broadcast);
		}

		/**
		 * Extras are added only when non-null, so receivers must expect either to be absent.
		 */
		private void broadcastError(String filename, String playlistId){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ERROR);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				if (filename != null){
						broadcast.putExtra(EXTRA_FILENAME, filename);
				}
				if (playlistId != null){
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				}
				broadcaster.sendBroadcast(broadcast);
		}

		private void broadcastPlaylistSaved(String filename){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
		}

		/**
		 * Success sets SAVED, broadcasts and returns; a null playlist, an empty or null filename,
		 * or an IOException all fall through to ERROR_SAVING.
		 */
		private void savePlaylist(Playlist playlist, String filename){
				if (playlist != null && (filename != null && !"".equals(filename))){ // check we have something to do
						setStatus(PlaylistStatus.SAVING);
						// Replaces any loader left from an earlier load; onDestroy relies on the
						// SAVING status not to cancel this one.
						fileStore = new Playlist.PlaylistLoader(playlist);
						if (fileStore !=null){
								try {
										fileStore.save(this, filename);
										setStatus(PlaylistStatus.SAVED);
										broadcastPlaylistSaved(filename);
										return;
								} catch (IOException e) {
										e.printStackTrace();
								}
						}
				}
				// if we get here, something didn't go right
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
		}

		/**
		 * The field serves this instance's broadcasts; the stored copy serves the static query
		 * methods.
		 */
		private void setStatus(PlaylistStatus newStatus){
				status = newStatus;
				storeStatus(KEY_STATUS, status);
		}
		private void storeStatus(String key, PlaylistStatus status){
				SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (preferences != null){
						SharedPreferences.Editor editor = preferences.edit();
						if (editor != null){
								editor.putString(key, status.name());
								// commit writes synchronously, so the status is stored before the
								// next step or broadcast runs.
								editor.commit();
						}
				}
		}
}
