/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it as stale when it is too old. On success it hands the
 * playlist to AudioService and keeps it in the static loadedPlaylist. Expand builds a new playlist
 * from that kept playlist plus string-array resources, and save writes the kept or just-expanded
 * playlist to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so static helpers can read progress from any context and error broadcasts carry the current
 * status name. A CANCEL intent is caught in onStartCommand on the main thread, which marks the
 * running loader or expander cancelled and stops the service.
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

public class Audio59721_PlaylistManager extends IntentService
{
	/**
	 * Request actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so
	 * it can reach work already running.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS";
	private static final String ACTION_ERROR = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Used as the SharedPreferences file name, and KEY_STATUS is the single key written to it.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and is read and replaced by getLoadedPlaylist
	 * and setLoadedPlaylist without a running service.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set by a CANCEL intent it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio59721_PlaylistManager()
	{
		super("Audio59721_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio59721_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return i;
	}
	
	/**
	 * Returns null on every path but a fresh load, leaving the reason in status; a cancelled load
	 * sets no status here, and the caller turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the age.
				long loadStart = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// A playlist older than maxAge, or dated in the future, counts as stale
					long age = loadStart - this.loader.timestamp;
					// Example: loadStart 1,000,000 and timestamp 900,000 give age 100,000, which
					// is under 86,400,000, so the playlist is fresh; with maxAge 0 it is fresh
					// whatever its timestamp.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{		
		// A save that is under way keeps its loader, so it is not cancelled; the expander is
		// cancelled in every case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isPending() || this.loader.isRunning())
				{
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is 86,400,000 ms, which is 24 hours;
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is not kept here, although loadPlaylist may
					// already have passed it to AudioService.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast is sent, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					// A null or empty filename gets an ERROR broadcast with no filename extra,
					// because broadcastError skips null values.
					setStatus(PlaylistStatus.ERROR_LOADING);		
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Copied once into a local, so a concurrent setLoadedPlaylist cannot swap the
				// source partway through.
				Playlist src = loadedPlaylist;
				if (src != null)
				{
					String srcPlaylistId = src.playlistId;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is enabled only when the filename is not empty; a null filename still
					// reads the flag, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false; 
					// Checked before any resources are read, so a cancel that is already pending
					// skips the expansion work.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.playlistId);
						return;
					}
					else if (src != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(src.playlistId, src.folder);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								// The expanded playlist takes its playlist id, folder and metadata
								// from the source and only its tracks from the four arrays.
								this.expander.description = src.description;
								this.expander.album = src.album;
								this.expander.artist = src.artist;
								this.expander.artworkUrl = src.artworkUrl;
								playlist = this.expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation wins over a built playlist, and the error names the source id
					// because the new playlist is discarded.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, before loadedPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedPlaylist = playlist;
							
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(i);
						}
						
						if (saveAfterExpansion)
						{
							// Runs after the EXPANDED broadcast and moves the status through
							// SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static loadedPlaylist holds; when it is null the request ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Every failure falls through to the ERROR_SAVING broadcast: a null playlist, a null or empty
	 * filename, or an IOException. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so during a save onDestroy sees SAVING and leaves this
			// loader alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);					
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Reads the status name at send time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The field serves this instance, while the persisted copy lets the static getStoredStatus
	 * read progress from other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is on disk before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}	
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Adds a trailing dot to KEY_PREFIX; the status this class stores uses KEY_PREFIX only as the
	 * preferences file name.
	 */
	public static String getKeyPrefix()
	{
		return KEY_PREFIX + ".";
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);			
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));						
			}
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
