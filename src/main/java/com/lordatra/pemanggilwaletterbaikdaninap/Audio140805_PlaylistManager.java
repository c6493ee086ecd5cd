/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by broadcast. It also stores a status name in SharedPreferences, which the static
 * helpers read so other components can query progress. The current playlist lives in a static
 * field shared with callers. LOAD fills that field on success. EXPAND reads it, rebuilds it from
 * four string-array resources, replaces it and may then save it. SAVE writes it to a private app
 * file. CANCEL is acted on in onStartCommand on the main thread: it flags the running file or
 * builder through the volatile fields and stops the service.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio140805_PlaylistManager extends IntentService
{

	// -- Private members.
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * These hold the job in progress so that onStartCommand and onDestroy, which run on the main
	 * thread, can cancel it while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * This is the in-memory copy of the last status passed to setStatus. The error and not-loaded
	 * broadcasts report this value.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent. Nothing in this class clears it.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static, so it outlives each service instance and is shared with the package-level accessors
	 * below.
	 */
	private static Playlist currentPlaylist;

	// -- Public constructor.
	public Audio140805_PlaylistManager()
	{
		super("Audio140805_PlaylistManager");
	}

	// ---- Package private accessor methods.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The persisted value is read, so the result reflects the last job even after the service has
	 * stopped. It is UNKNOWN if no status was ever stored. Enum.valueOf throws if the stored
	 * string is not a constant name.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper ctx)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, here and in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistManagerStatus pmStatus = getStatus(ctx);
		return pmStatus == PlaylistManagerStatus.LOADING || pmStatus == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistManagerStatus pmStatus = getStatus(ctx);
		return pmStatus == PlaylistManagerStatus.SAVING || pmStatus == PlaylistManagerStatus.EXPANDING;
	}

	// ---- Overrides.
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Otherwise, a file being read or written is marked
		// CANCELLED. The builder is cancelled whenever it is still BUILDING or FINISHING.
		if(this.status != PlaylistManagerStatus.SAVING)
		{
			if(playlistFile != null)
			{
				if(playlistFile.state == Playlist.PlaylistFile.FileState.READING || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)
				{
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if(this.playlistExpander != null)
		{
			if(this.playlistExpander.state == Playlist.PlaylistBuilder.BuildState.BUILDING || this.playlistExpander.state == Playlist.PlaylistBuilder.BuildState.FINISHING)
			{
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread when the intent is delivered, so it can flag a job already
		// running on the worker thread. The CANCEL intent is still handed to super and queued, and
		// onHandleIntent does nothing with it.
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// ---- Class specific internal methods.
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is 24 hours.
				long maxAge = intent.getLongExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if((filename != null) && !("".equals(filename)))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, and any one of the three signals
					// wins over a loaded playlist.
					if(this.cancelled || (this.playlistFile != null && this.playlistFile.isFinished()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						// Broadcast that the playlist has been loaded.
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers can read it through getCurrentPlaylist. The status stays
							// FRESH, as set by loadPlaylist.
							Audio140805_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast that the playlist has not been successfully loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached when the filename extra is null or empty.
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(playlist != null)
				{
					playlistId = playlist.id;
					int filesResourceId = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResourceId = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save. A null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if(this.cancelled)
					{
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Returning here keeps the result checks below from reporting an error too.
						return;
					}
					else if(playlist != null)
					{
						Resources resources = this.getResources();
						if(resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(this.playlistExpander != null)
							{
								// Each resource id extra must name a string array. The default of
								// 0 names none, and getStringArray throws
								// Resources.NotFoundException for an unknown id.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypeResourceId);

								// The expanded playlist keeps the header fields of the current one
								// and gets its tracks from the four arrays.
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.subtitle = playlist.subtitle;
								this.playlistExpander.thumbnail = playlist.thumbnail;
								this.playlistExpander.sortOrder = playlist.sortOrder;

								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled by onStartCommand or onDestroy wins over any result it
					// produced.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						this.setStatus(PlaylistManagerStatus.EXPANDED);

						// Broadcast that the playlist has been expanded.
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast.
							// A following save moves the status from EXPANDED to SAVING and then
							// on to SAVED or ERROR_SAVING.
							Audio140805_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if(saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.SAVE".equals(action))
			{
				// -- Save playlist.
				this.setStatus(PlaylistManagerStatus.SAVING);
				// Whatever playlist is current at this moment is saved. A null playlist or
				// filename ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
			else if("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}

	}

	/**
	 * Each call creates a new PlaylistFile and leaves exactly one status behind: FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. It returns a playlist only when the status is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistFile();
		if(this.playlistFile != null)
		{
			try
			{
				// The age is measured from just before loading. For example, with maxAge 86400000
				// and a file stamped 90000000 ms earlier, the difference exceeds maxAge and the
				// result is STALE. A file dated in the future counts as stale too, and a maxAge of
				// 0 or less turns the check off.
				long originalTimestamp = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if(this.playlistFile.isFinished() || this.playlistFile.state == Playlist.PlaylistFile.FileState.ERROR)
				{
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
					playlist = null;
				}
				else
				{
					long difference = originalTimestamp - this.playlistFile.timestamp;
					if(maxAge > 0 && (difference < 0 || difference > maxAge))
					{
						this.setStatus(PlaylistManagerStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = new Playlist(this.playlistFile, this, (byte) 0);
						this.setStatus(PlaylistManagerStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				this.setStatus(PlaylistManagerStatus.NOT_FOUND);
				playlist = null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * The playlist is written through a buffered DataOutputStream into a private app file, which
	 * replaces any earlier file of that name. Success broadcasts PLAYLIST_SAVED. Any failure falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistManagerStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistFile(playlist);
			try
			{
				if(this.playlistFile != null)
				{
					this.playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
					DataOutputStream dataOut = null;
					try
					{
						dataOut = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
						this.playlistFile.write(dataOut);
						this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
					}
					catch(IOException e)
					{
						// The file state is marked ERROR, then the exception is rethrown. The
						// outer catch swallows it, so control reaches the error path at the end of
						// the method.
						this.playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
						throw e;
					}
					finally
					{
						if(dataOut != null)
						{
							try
							{
								// The flush runs inside its own try, so close still runs if the
								// flush throws.
								dataOut.flush();
							}
							finally
							{
								dataOut.close();
							}
						}
					}

					this.setStatus(PlaylistManagerStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				// Returning here on success keeps the shared error path below from running.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or on a failure while writing.
		this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so by the time this returns the static getStatus helpers see
	 * the new value.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;

		// Save in shared preferences.
		SharedPreferences prefs = getSharedPreferences("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present. The filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
