/*
 * Shows a fixed list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, driving a bound AudioService for playback and a bound AudioCacheService for downloaded
 * copies. The playlist is either built at once from four parallel string-array resources or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio140805_PlaylistManager, which reports
 * back through broadcasts that PlaylistManagerReceiver turns into a new currentPlaylist. onStart
 * binds both services and registers three receivers, and onStop undoes all of it; the service
 * callbacks and receivers repaint the shared controls and list from currentPlaylist and
 * audioService. A long press on a track offers setting it as a system sound (behind a
 * write-settings then storage-permission chain), sharing, cache actions and a track-info dialog
 * fed by background lookup tasks. Shuffle and repeat choices persist in shared preferences and are
 * reapplied to every playlist the activity adopts.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons and as the track list adapter's select
 * and context-menu listener, so the TrackListAdapter built in refreshList passes row taps and long
 * presses straight back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio140805 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackContextMenuListener {

    // Preference file and keys for the playback modes
    private static final String PREFS_NAME = "com.lordatra.pemanggilwaletterbaikdaninap.AudioActivity";
    /**
     * Both keys live in the PREFS_NAME preference file and hold an enum constant's name();
     * getShuffleMode and getRepeatMode parse them back with valueOf, so a stored string that no
     * longer matches a constant makes valueOf throw rather than fall back to a default.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    // File name of the persisted playlist
    private static final String PLAYLIST_FILE = "Audio140805_playlist.json";

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These codes travel through permissionRequestCode into ActivityCompat.requestPermissions and
     * come back in onRequestPermissionsResult, where each one picks the RingtoneManager sound type
     * to set; the same three values are also the switch keys in requestStoragePermission when the
     * permission is already held.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // Dialog ids
    static final int DIALOG_INFO = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; showing
     * DIALOG_PROGRESS is what starts a track-info lookup, and the lookup's callback later swaps it
     * for DIALOG_INFO.
     */
    static final int DIALOG_PROGRESS = 3;

    // Menu item groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Menu group ids pick the action in onContextItemSelected, while the item id of each entry
     * carries the track's list index, so one id space covers every row without clashes.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * The remaining groups (info, cache download, play, pause, stop, reset and delete) are
     * dispatched by onContextItemSelected by group id alone, with the list index again read from
     * the item id.
     */
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_FROM_HERE = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE_FROM_HERE = 16;
    private static final int CONTEXT_MENU_STOP_FROM_HERE = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_COPY = 19;

    // Playlist ID
    private static final String PLAYLIST_ID = "Audio140805/playlist_602759_417767_140805";

    private static boolean sDefaultFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityHelper activityHelper = new AndromoActivity.ParentActivityHelper();
    /**
     * Last text written to the track title through setTrackTitle, kept even when the view is
     * missing; saved and restored with the instance state and compared against the no_track string
     * when playback stops.
     */
    private String statusText;

    // Playlist
    private Playlist currentPlaylist;

    // Service connections, broadcast receivers and cache state
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only in cacheConnection.onServiceConnected and null until then, so every cache action
     * checks it and falls back to starting AudioCacheService with an intent when it is not yet
     * bound.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so it is true from the moment a bind is requested and
     * onStop unbinds even if the connection callback never ran.
     */
    private boolean cacheBound;
    private CacheController cacheController;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters and nulls it, so repeated start and
     * stop cycles never double-register.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateTask cacheStateTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields below are the contents of the info dialog; onPrepareDialog reads them,
     * and onSaveInstanceState stores each one so a rotation reopens the dialog with the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is pending; non-null means the progress dialog is up and
     * onPrepareDialog must start a lookup for it. It is saved as a parcelable so a recreated
     * activity resumes the lookup.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; the task callbacks null it once they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI by isNewHtml and round-tripped through the instance state;
     * volatile because lookup callbacks may read it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is owned by the playlist manager service rather than built from
     * resources in onCreate; it gates the load on restart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag;
     * onCreate sets it false.
     */
    private boolean needsRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // List elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh button
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and stopRefreshAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    // Track info dialog state
    boolean showingTrackInfo;

    // A looked-up track's info, as the track-info callbacks fill it
    String errorMessage;
    /**
     * Written by the static helpers handleResolvedTrack, clearTrackInfo and updateTrackFields,
     * which copy between these and the trackInfo dialog fields.
     */
    String itemTitle;
    String trackName;
    String albumName;
    String artworkUrl;
    String extraInfo;
    String itemId;
    boolean trackInfoLoaded;

    // Settings
    private PlayerType playerType = PlayerType.STREAM;

    // Miscellaneous members
    private Toast toast = null;
    /**
     * Starting tints only; applyColors, run at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both before the controls are drawn with them.
     */
    private int activeColor = -536870913; // Color of the controls
    private int inactiveColor = -536870913; // Color of the indicators that are switched off
    /**
     * -1 marks the color as not loaded yet; onCreate fills it from AppInfo once, and it is passed
     * to AppInfo.getAppName when building fallback share text.
     */
    int defaultColor = -1;
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    private int toolbarColor;

    // Playback service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop still unbinds a bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Indicates a pending file access request
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode these hold the pending sound operation across the
     * asynchronous permission dialog and the system write-settings screen; -1 in either means
     * nothing is pending, and every exit path of the chain resets both to -1.
     */
    private int pendingItemIndex = -1;

    // Indicates disabled features
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Controls
    private SeekBar seekBar;
    /**
     * View references are looked up lazily by the setters and reset to null in onStop, so they are
     * found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled by the blinker on each run so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; the lookup
     * callbacks use it to touch dialogs and views from background threads.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed time blink while playback of this list is paused; it is started by posting
     * its runnable after blinker.delay and setting running, and stopped by removeCallbacks plus
     * running = false with the time forced visible again.
     */
    private RefreshBlinker blinker = new RefreshBlinker(new Runnable() {

        @Override
        public void run() {
            // currentTimeView may still be null before setCurrentTime has looked it up, in which
            // case the tick does nothing and blinkVisible keeps its value.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the next tick shows the opposite state, starting
                // from invisible because blinkVisible begins false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and mirrors the position on the seek bar and elapsed-time
     * text; syncPlayerState starts it, and it only reschedules itself while the service reports
     * playing, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // falls back to 0:00 instead of formatting -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Reposting through the seek bar's own queue keeps the loop tied to that view;
                    // when isPlaying turns false no further tick is queued.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Format the "Listening to..." text, given the
     * AudioItem.
     *
     * @param item The AudioItem object
     * @return A formatted string
     */
    private String buildListeningText(AudioItem item) {
        // Builds the inner text for the listening_to string; a null item gives an empty title.
        // Without a title the URI stands in and no metadata is added; with one, present metadata
        // is appended in parentheses and a web URL is appended at the end.
        String title = "";
        if (item != null) {
            title = item.title;
            // A title that is empty falls back to the raw URI, and then the artist, album and year
            // branch is skipped entirely, so an untitled item never gets metadata in parentheses.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only present parts are joined with ", ". For example title Song, artist A, no
                // album, year 1999 gives "Song (A, 1999)"; album B and no artist gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For web URLs the address follows after one space, so a shared message names both
                // the track and where it lives.
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // The listening_to resource supplies the surrounding wording, so an empty title still
        // yields a non-empty string; callers that test the length are testing the formatted
        // result.
        return getString(R.string.listening_to, title);
    }

    /**
     * Request access to the Android storage subsystem
     *
     * @param requestCode The request code (which also indicates the type of
     *                    operation)
     * @param itemIndex   The index into the current playlist of the item to
     *                    update
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        // Stored before any check because the rationale dialog callback and
        // onRequestPermissionsResult run later and read these fields instead of the parameters.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Only the storage permission is checked here; the write-settings part of the chain is
        // handled earlier by onContextItemSelected through canWriteSettings.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog routes both the OK and Cancel buttons to this
                                // listener, so the button id decides: OK asks the system, any
                                // other button clears the pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio140805.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                } else {
                                    // Clear the state
                                    permissionRequestCode = -1;
                                    // Clearing both fields keeps a later onActivityResult from
                                    // resuming an operation the user declined.
                                    pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the state
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }

                        });
            } else {

                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {

                // With the permission already held the operation runs at once; an unrecognized
                // code falls through the switch and only the state is cleared.
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the state
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Load the playlist from the persisted file
     *
     * @param maxAge The maximum age, in milliseconds, for loading the file.
     *               Any older file will not be loaded
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read PLAYLIST_FILE; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
        // NOT_LOADED falls through to expandPlaylist.
        Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.LOAD",
                null, this,
                Audio140805_PlaylistManager.class);
        // The extras name the file and the age limit in milliseconds that the service compares the
        // saved file against.
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(AudioItem trackInfo, StreamMetadata shoutcast) {
        // StreamMetadata.empty() is compared by identity, so only that shared instance counts as
        // no metadata; any other instance, even one holding nothing, produces the listener block.
        if (shoutcast != null && shoutcast != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // With a current song the dialog title becomes the item title, a blank line, then the
            // song: title Radio and song Tune give "Radio", two line separators, "Tune".
            if (shoutcast.getCurrentSong().length() > 0) {
                trackInfoTitle = trackInfo.title + nl + nl + shoutcast.getCurrentSong();
            } else {
                trackInfoTitle = trackInfo.title;
            }
            // The status line shows online for any non-zero streamStatus and offline for zero,
            // followed by current and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = "" + (shoutcast.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
                    + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, shoutcast.bitrate);
        } else {
            // Without metadata only the item's own title is used and the stream block is emptied,
            // so onPrepareDialog hides that section.
            trackInfoTitle = trackInfo.title;
            trackInfoShoutcast = "";
        }
        // Stream items have no artist, album or year here; empty strings make onPrepareDialog hide
        // those three rows while the description is kept.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    private void showTrackInfoDialog(final AudioItem trackInfo, final StreamMetadata shoutcast) {
        // The lookup is finished, so both references are cleared first; a later cancel of the
        // progress dialog then has no task to cancel.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // The metadata callback may arrive on another thread, so dialog removal and display
            // are posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio140805.this.removeDialog(DIALOG_PROGRESS);
                    showTrackInfo(trackInfo, shoutcast);
                    // A fresh result always opens at the top instead of a scroll offset left from
                    // an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio140805.this.showDialog(DIALOG_INFO);
                    isNewHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * The item a lookup resolved becomes the one whose info is shown, and an earlier lookup error
     * is dropped. The resolved track itself carries nothing more.
     */
    static void handleResolvedTrack(Audio140805 activity, AudioItem item, ResolvedTrack track) {
        activity.errorMessage = null;
        activity.itemTitle = item.title;
        activity.itemId = item.id;
    }

    /**
     * Forgets the looked-up info and the dialog fields it filled.
     */
    static void clearTrackInfo(Audio140805 activity) {
        activity.trackInfoLoaded = false;
        activity.errorMessage = null;
        activity.itemTitle = null;
        activity.trackName = null;
        activity.albumName = null;
        activity.artworkUrl = null;
        activity.extraInfo = null;
        activity.itemId = null;
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
    }

    /**
     * Copies the looked-up info into the info dialog's fields: the track name as the title (the
     * item's title when the lookup found none), the album, and the extra info in the stream block,
     * and marks the dialog as showing them from the top.
     */
    static void updateTrackFields(Audio140805 activity) {
        String name = activity.trackName;
        // An empty or missing looked-up name falls back to the item's title: trackName "" and
        // itemTitle "Song" set the title to "Song".
        activity.trackInfoTitle = (name != null && name.length() > 0) ? name : activity.itemTitle;
        activity.trackInfoAlbum = activity.albumName;
        activity.trackInfoShoutcast = activity.extraInfo;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
    }

    /**
     * Redraws the track list.
     */
    static void refreshDisplay(Audio140805 activity) {
        // Notifying the adapter rebinds every row, which is how cached and playing markers refresh
        // after state changes.
        if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * @return true if this page has not been visited yet; false
     * otherwise
     */
    private boolean isNewHtml(String url) {
        // Any non-null URL that differs from lastBadHtml counts as new; a null URL returns false,
        // which sends a live stream straight to the empty-metadata dialog in onPrepareDialog.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Turns a RingtoneManager sound type into its user-facing label for error toasts.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            // Only the three RingtoneManager types are accepted; anything else throws
            // IllegalArgumentException, so callers must pass one of them.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Set the audio file represented by the item at the indicated index in the
     * currently-playing playlist as the specified type of sound on the Android
     * operating system
     *
     * @param itemIndex The zero-based index into the playlist of the item to set
     * @param type      Parameter passed to the setting service - what type of
     *                  sound to set
     */
    private void setAsSound(int itemIndex, int type) {
        // Checks run outermost first, each failure shows its own toast: missing external storage
        // is reported before a missing playlist, a bad index, a live stream or a device without
        // telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the
                // could-not-get-selected-item toast rather than an exception.
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams have no file that could become a system sound, so they are
                    // refused with the type's label in the message.
                    if (!item.type.isLiveStream()) {
                        // A ringtone needs a phone radio; notification and alarm sounds are
                        // allowed on any device, and hasTelephony assumes a radio when it cannot
                        // tell.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The copying and registration happen in SetRingtoneService; the item,
                            // its playlist folder and the sound type go as extras, and progress is
                            // reported back by broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hand the given playlist to the playback service, keeping the service's
     * current track selected if the playlists describe the same list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Both callers pass currentPlaylist itself. If the service already holds a playlist and
        // the activity's list is not that same playlist, the given list is handed over only when
        // isSame says it describes the service's list, and then with its current index moved to
        // the track the service is on.
        if (audioService != null && playlist != null) {
            // A service without a playlist skips the matching entirely and simply receives the
            // given one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                boolean samePlaylist;
                // samePlaylist is true when the service holds this exact object or one equal in
                // every listed field, including items and shuffle order; in that case no index
                // search is needed.
                if (currentPlaylist == servicePlaylist) {
                    samePlaylist = true;
                } else if (currentPlaylist != null) {
                    samePlaylist = ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                            && ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, currentPlaylist.timestamp)
                            && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                } else {
                    samePlaylist = false;
                }
                // For a different object, isSame decides whether it is the same list at all; if
                // not, the service keeps its playlist and nothing is changed.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item stored there is the
                    // one the service reports as current; otherwise the index is searched for.
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        listIndex = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        // The search first looks for an equal item, then for a case-insensitive
                        // URI match, so a service item at index 3 whose URI differs only in case
                        // still selects index 3.
                        if (serviceItem != null) {

                            // Look for the same item first, then for the same URI
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (serviceItem.equals(playlist.items.get(index))) {
                                        listIndex = index;
                                        break;
                                    }
                                }
                            }
                            // -1 after the first loop means no equal item was found, so the URI
                            // pass runs; if neither finds a match the index stays -1 and
                            // isValidIndex leaves the current index alone.
                            if (listIndex == -1) {
                                String uri = serviceItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                            listIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a found index is applied, so a failed search keeps whatever current
                    // index the new list already had.
                    if (playlist.isValidIndex(listIndex)) {
                        playlist.setCurrentIndex(listIndex);
                    }
                }
                // Copying the playback state lets the list show the service's paused or playing
                // state for the selected row.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Resetting autoRepeatCount with every hand-over starts the new list's repeat counting
            // afresh.
            audioService.setPlaylist(playlist);
            audioService.autoRepeatCount = 0;
        }
    }

    /**
     * A tap plays the chosen row; a negative index means no row and is ignored.
     */
    @Override
    public void onTrackSelected(final int index) {

        // When the user selects a song from the list, play it.
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is listIndex, which
     * onContextItemSelected reads back; an invalid index or missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int listIndex) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(listIndex)) {

            AudioItem trackInfo = currentPlaylist.getItem(listIndex);

            // Use the track title as the menu title, or the generic string
            if (trackInfo != null) {
                contextMenu.setHeaderTitle(trackInfo.title);
                contextMenu.add(CONTEXT_MENU_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Build the context menu items
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The activity title resource doubles as the name reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio140805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen returns here; the outcome is judged by canWriteSettings rather
     * than the result code. When granted and a request is pending, the chain continues to the
     * storage permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // super is called for every request code, including this one, so the base class still sees
        // all results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the lowercase event label "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The item id carries the list index set by onCreateTrackContextMenu, and -1 items go to the
     * superclass. Each recognized group reports handled even when its feature flag is off, so
     * those clicks are consumed without effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {

                // Setting a system sound needs write-settings access first and storage permission
                // second; when write access is missing the system screen is opened, and
                // onActivityResult resumes with the stored code and index.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_REQUEST, listIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, listIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, listIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, listIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_REQUEST, listIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, listIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        // message stays null on any failure, which both shows the error toast and
                        // skips the share intent.
                        String message = null;

                        // Use the clicked track, if possible
                        if (currentPlaylist != null) {
                            AudioItem currentItem = currentPlaylist.getItem(listIndex);
                            if (currentItem != null) {
                                String title = buildListeningText(currentItem);
                                // buildListeningText always wraps the title in the listening_to
                                // text, so this length test sees the formatted string; the
                                // app-name fallback only applies if that string comes out empty.
                                if (title.length() != 0) {
                                    message = title;
                                } else {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(Audio140805.this, defaultColor));
                                }
                            } else {
                                Toast.makeText(Audio140805.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio140805.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (message != null) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(sharingIntent);
                        }
                    }
                    handled = true;
                    break;

                // Storing the item and showing the progress dialog is the whole trigger;
                // onPrepareDialog reads gettingTrackInfo and starts the matching lookup task.
                case CONTEXT_MENU_INFO:
                    if (currentPlaylist != null) {
                        AudioItem trackInfo = currentPlaylist.getItem(listIndex);
                        if (trackInfo != null) {
                            gettingTrackInfo = trackInfo;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_PLAY_FROM_HERE:
                case CONTEXT_MENU_PLAY_FROM_CACHE:
                    playTrack(listIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only when this playlist is the service's and the long-pressed
                // row is its current track; otherwise the click is consumed with no effect.
                case CONTEXT_MENU_PAUSE_FROM_HERE:
                    // Pause only if the playlist and track are the active ones
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSame(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(listIndex)) {
                        audioService.autoRepeatCount = 0;
                        // Clearing resume playback and autoRepeatCount before pausing keeps the
                        // service from resuming or repeating on its own.
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_STOP_FROM_HERE:
                    // Stop only if the playlist and track are the active ones
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSame(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(listIndex)) {
                        audioService.autoRepeatCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_RESET_PROGRESS:
                    // If we're in the current playlist, do our regular thing. Otherwise,
                    // reset the progress in the cache.
                    if (audioService != null && currentPlaylist != null) {
                        boolean itemAffected = false;
                        boolean isActive = (currentPlaylist.isSame(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(listIndex));
                        if (isActive) {
                            audioService.autoRepeatCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getItemUri(listIndex), 0);
                            }
                            itemAffected = true;
                        } else {
                            // Reset the progress in the cache item directly
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getItemUri(listIndex), 0);
                                itemAffected = true;
                            }
                        }
                        // The list redraws only when something was reset, so progress markers in
                        // the rows update.
                        if (itemAffected) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // When bound, the cache service is called directly with autoplay true; otherwise a
                // DOWNLOAD intent starts the service with the URI and the same flag. Non-cacheable
                // items and live streams are skipped.
                case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
                    // Download the file and play it when it's done
                    if (currentPlaylist != null) {
                        AudioItem itemInfo = currentPlaylist.getItem(listIndex);
                        if (itemInfo != null && itemInfo.isCacheable() && !itemInfo.type.isLiveStream()) {
                            String uri = itemInfo.uri;
                            if (cacheService != null) {
                                cacheService.downloadFile(uri, false, true);
                            } else {
                                Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", uri);
                                intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as download-and-play but with autoplay false, so the file is only stored.
                case CONTEXT_MENU_CACHE_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem itemInfo = currentPlaylist.getItem(listIndex);
                        if (itemInfo != null && itemInfo.isCacheable() && !itemInfo.type.isLiveStream()) {
                            String uri = itemInfo.uri;
                            if (cacheService != null) {
                                cacheService.downloadFile(uri, false, false);
                            } else {
                                Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", uri);
                                intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletion needs no status check: a bound service is called directly, otherwise a
                // DELETE intent carries the URI.
                case CONTEXT_MENU_DELETE_CACHED_COPY:
                    if (currentPlaylist != null) {
                        AudioItem itemInfo = currentPlaylist.getItem(listIndex);
                        if (itemInfo != null) {
                            String uri = itemInfo.uri;
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(uri);
                            } else {
                                Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound service to read the cache status; a CANCEL intent is
                // sent to FileDownloader only while the item is DOWNLOADING, through the cache
                // service's own context.
                case CONTEXT_MENU_CACHE_CANCEL:
                    // Cancel the download if one is running
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem itemInfo = currentPlaylist.getItem(listIndex);
                        if (itemInfo != null) {
                            String uri = itemInfo.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getStatus(uri);
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up controls, list and playlist. The playlist comes from the manager service when
     * expandable (async), from resource arrays otherwise (sync), or from a load already in flight.
     * The ad, volume stream, rotation and colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio140805_activity_title);
        // Initialize the layout template
        ViewStub controlStub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before any button lookup, so the
        // findViewById calls below can find play, pause and the other controls.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View trackControlView = controlStub.inflate();
            if (trackControlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Initialize controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list component
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a -1 color is replaced, so a value already set is not looked up again.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // Restore state
        boolean showTrackInfo = false;
        // Every key read here is written by onSaveInstanceState; a key renamed on one side only
        // restores as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // The dialog must come back if a lookup was pending or the info was on screen.
            showTrackInfo = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the saved title text through setTrackTitle also stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // A load already under way in the manager service means the activity waits for its
        // broadcast instead of starting another.
        if (!Audio140805_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the persisted playlist unless it is older than a day; load it
                // regardless of age when track info is being shown
                long checkInterval = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo) {
                    checkInterval = 0;
                }
                loadPlaylist(checkInterval);
            } else {

                // The non-expandable path builds the whole playlist here on the main thread, so it
                // is ready before the first frame and needs no broadcast.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuildState.IDLE;

                // Read the playlist data from the resources
                Resources resources = getResources();
                // The four arrays are parallel: entry i of each gives the URI, title, description
                // and type of track i.
                String[] trackFiles = resources.getStringArray(R.array.Audio140805_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio140805_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio140805_track_descriptions);
                String[] trackTypeStrings = resources.getStringArray(R.array.Audio140805_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuildState.IDLE;

                // Build the playlist
                buildPlaylist:
                {
                    // All arrays must be present and of the same length
                    if (trackFiles != null && trackTitles != null
                            && trackDescriptions != null && trackTypeStrings != null
                            && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypeStrings.length) {

                        // Initialize the list
                        playlistBuilder.items = new ArrayList<>(trackFiles.length);

                        int numFiles = trackFiles.length;
                        for (int index = 0; index < numFiles; index++) {

                            // Check for interruption
                            if (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                // The labeled break leaves the block before the timestamp and
                                // COMPLETE state are set, so an interrupted build is never marked
                                // complete.
                                break buildPlaylist;
                            }

                            String file = trackFiles[index];
                            // valueOf throws IllegalArgumentException for a type string that is
                            // not an exact TrackType name, so the types array must match the enum.
                            AudioItem.TrackType trackType =
                                    AudioItem.TrackType.valueOf(trackTypeStrings[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = trackTitles[index];
                            itemBuilder.description = trackDescriptions[index];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            playlistBuilder.items.add(item);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuildState.COMPLETE;
                }

                // The shuffle and repeat modes come from preferences, and ownerClassName is one of
                // the fields syncServicePlaylist compares when matching playlists.
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                currentPlaylist = playlistBuilder.build();
                // refreshList creates the adapter on first use and scrolls to the saved position.
                refreshList();
            }
        } else {
            // Wait for a pending playlist to load
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Update the UI as needed
            if (Audio140805_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so startRefreshAnimation only records the request
                // in startProgressWhenReady and onCreateOptionsMenu shows the spinner later.
                startRefreshAnimation();
            }
        }

        // Set the hardware volume controls to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation stays -1 in that case.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take the control color from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not record the dialog as open and recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and drops the pending item;
                                // removeDialog makes the next showDialog build a new dialog so
                                // onPrepareDialog starts a fresh lookup.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    Audio140805.this.removeDialog(DIALOG_PROGRESS);
                                }
                            }

                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * share becomes an always-visible action or is removed; refresh is kept only when
     * needRefreshAction is set, and a spinner requested earlier is started now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set as action items
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running lookup is cancelled so its callback does not post to a destroyed activity;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Shuffle choices apply the mode but leave handled false, so the result of
     * super.onOptionsItemSelected is returned for them. Repeat choices count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it once
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // The message prefers the service's now-playing text, skipping the no_track
                // placeholder, then adds a web URL after a space; without a service track it uses
                // the playlist's current item, and an empty result falls back to the app name.
                String message = "";
                // Check the listening state of the service first,
                // then the current item of the playlist
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    message = buildListeningText(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Dispatched from the menu item
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Dispatched from the menu item
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Dispatched from the menu item
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Dispatched from the menu item
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Dispatched from the menu item
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Dispatched from the toolbar
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(newIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saving on every pause keeps the scroll position and playback state current even if the
     * process is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Persist information used to set up the playback state
        savePosition();
        retainingInstance = false;
    }

    /**
     * DIALOG_INFO fills each section from the trackInfo fields, hiding heading, rule and text
     * together when a field is empty. DIALOG_PROGRESS starts the lookup for gettingTrackInfo,
     * chosen by stream type and whether the item is an asset.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text has just been set and the
                            // scroll view has not laid it out yet; scrolling now would be clamped
                            // to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem trackInfo = gettingTrackInfo;
            if (trackInfo != null) {
                // Live streams use a metadata fetch for a URL that isNewHtml accepts and go
                // straight to the dialog with empty metadata otherwise.
                if (trackInfo.type.isLiveStream()) {
                    if (isNewHtml(trackInfo.uri)) {
                        gettingTrackInfo = trackInfo;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(StreamMetadata metadata) {
                                showTrackInfoDialog(trackInfo, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        // The task is stored before execute so the progress dialog's cancel
                        // handler can stop it while it runs.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackInfo.uri});
                    } else {
                        showTrackInfoDialog(trackInfo, StreamMetadata.empty());
                    }

                } else {
                    gettingTrackInfo = trackInfo;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoFetched(final AudioItem info) {
                            // The callback clears the task and pending item at once; dialog work
                            // is posted to the handler because the callback may run off the main
                            // thread.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio140805.this.removeDialog(DIALOG_PROGRESS);
                                        // A lookup that returns null falls back to the playlist's
                                        // own item, so the dialog always has at least its title
                                        // and description.
                                        AudioItem source = info != null ? info : trackInfo;
                                        trackInfoTitle = source.title;
                                        trackInfoArtist = source.artist;
                                        trackInfoAlbum = source.album;
                                        trackInfoYear = source.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = source.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio140805.this.showDialog(DIALOG_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor from the APK; other URIs go to the
                    // remote task.
                    if (trackInfo.isAsset()) {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;

                        try {
                            String url = trackInfo.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(trackInfo, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfo.uri});
                    }
                }
            } else {
                // With nothing pending the progress dialog is removed; the removal is posted
                // because it cannot safely happen inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio140805.this.removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }

            }
        }
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always follow
     * the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {

                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    // An unexpected repeat mode checks the off entry.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array is treated as a denial. A grant resumes the operation with the
     * stored pendingItemIndex, not a value from the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check the request code matches the system-assigned code passed to
        // requestPermissions()
        switch (requestCode) {

            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission was granted - continue with the operation
                    // using the saved index
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission was granted - continue with the operation
                    // using the saved index
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission was granted - continue with the operation
                    // using the saved index
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the state
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists refresh here: an EXPANDED status rebuilds the list, a SAVED status
     * reloads the file if under a day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            // Get the known playlist status and reload as needed
            PlaylistManagerStatus status = Audio140805_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror those read in onCreate. The scroll offset is captured from the live
     * view only while the dialog is showing, so otherwise no offset is saved and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets a recreated activity restart the lookup through the
        // progress dialog.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the receivers and syncs the controls. audioService is usually
     * still null at the end, so syncPlayerState disables the seek bar until onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the Android service if needed
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.START",
                    null, this, AudioService.class);
            // The PLAYER_TYPE extra is sent as 0 in this intent.
            intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Set at once, so onStop unbinds even when it comes before the connection.
            cacheBound = bindService(new Intent("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioServiceReceiver == null) {

            // Receive status indications from the audio service
            IntentFilter filter = new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.STATE_CHANGED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {

            // Receive status indications from the ringtone processing service
            IntentFilter filter = new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {

            // Receive status indications from the playlist manager service
            IntentFilter filter =
                    new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called before any connection arrives, this mainly refreshes the seek bar from whatever
        // state is already known.
        syncPlayerState();
    }

    /**
     * Undoes onStart in reverse order of need: the playlist is saved while still known, the cache
     * task is cancelled, both services are unbound, receivers are unregistered, cached views are
     * dropped and the spinner is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipping when a save is already running avoids queueing two writes of the same file.
            if (!Audio140805_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling trackTitleView makes the next syncPlayerState reload the title, since it sets
        // the title only when that view is not cached.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch has no body color, so the controls background is left as it is; the
     * title color is still passed to applyColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands currentPlaylist to the service and starts its current index (0 when there is no
     * playlist). Previous and next go through the service when it runs this playlist, otherwise
     * they only move the local cursor and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.autoRepeatCount = 0;
                    Intent newIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    newIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TRACK_INDEX", trackIndex);
                    newIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.PLAYER_TYPE", 0);
                    startService(newIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(newIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(newIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent newIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(newIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent newIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(newIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the pending request, then asks before opening the system write-settings screen for
     * this app's package; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS, and
     * declining clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lordatra.pemanggilwaletterbaikdaninap"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                // Clear the state
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the state
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
    }

    /**
     * One Toast is reused, so rapid taps replace the visible text instead of queueing a line of
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, so it must check which to tell OK from Cancel;
     * back-button dismissal reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * -1 derives the control color from the toolbar theme and keeps the previous one if the theme
     * attribute does not resolve. Indicators get the theme's secondary variant, or the control
     * color itself when there is no theme.
     */
    private void applyColors(int newColor) {
        if (newColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            activeColor = newColor;
        }

        // The indicators use a toned-down variant of the control color
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the playlist cursor, then starts the service on that index only when the adapter's
     * playlist has an item there and the service is bound. The play intent also serves as the bind
     * intent when no connection exists yet.
     */
    private void playTrack(int itemIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = null;
        if (adapter != null && adapter.playlist != null) {
            trackInfo = adapter.playlist.getItem(itemIndex);
        }
        if (trackInfo != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.autoRepeatCount = 0;
                audioService.setResumePlayback(false);
                Intent newIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                newIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TRACK_INDEX", itemIndex);
                startService(newIntent);
                // Clearing the cached title view makes the following syncPlayerState rewrite the
                // title for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerState();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the title survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The theme name passed here selects which parent set the helper checks.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The manager service builds the playlist from the resource ids in the extras, then saves it
     * to PLAYLIST_FILE. The skeleton handed over via the static setCurrentPlaylist carries the id,
     * modes and owner; the result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio140805_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio140805_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio140805_track_files);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio140805_track_titles);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio140805_track_descriptions);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio140805_track_types);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Update the progress indicator
        startRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static slot, not the intent, so
     * setCurrentPlaylist must come before startService; the resulting PLAYLIST_SAVED broadcast
     * needs no action.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.action.SAVE",
                null, this,
                Audio140805_PlaylistManager.class);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio140805_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only swapped to the new playlist; the scroll
     * position saved by savePosition is restored, and a pending needsRefresh starts track 0 if the
     * service is stopped or paused on another list.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this,
                        this,
                        this,
                        currentPlaylist));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start playing if the service is stopped, or paused on another playlist
            if (needsRefresh && currentPlaylist != null && audioService != null) {
                boolean playlistMatch = currentPlaylist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored name is parsed with valueOf, defaulting to OFF when nothing was saved yet.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First, check the stored preference
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF,
                            Playlist.RepeatMode.OFF.name()));
        }

        // If that didn't work, get the mode from the playlist
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for the shuffle preference, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        // First, check the stored preference
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        // If that didn't work, use the playlist if it's there, otherwise default to sequential list mode
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE tints the icon with the active color; SEQUENTIAL and any other value restore the
     * plain shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {

                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Save the scroll position for the screen as well as the playback state
     */
    private void savePosition() {
        if (layoutManager != null) {
            int selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as the top of the list.
            if (selectedItem == -1) {
                selectedItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedItem);
                    if (currentPlaylist != null) {
                        String state = currentPlaylist.playbackState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode goes to both the activity's playlist and the service's. The service copies the
     * activity's shuffle order when the sizes match or it has no items, else reshuffles, so the
     * order on screen is the one played where possible.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Use the same order as what the UI is showing, if
                // possible. If this fails, use a new shuffle.
                boolean shuffleOrderCopied = false;
                if (currentPlaylist != null) {
                    if (currentPlaylist.shuffleOrder != null) {
                        // Example: a five-entry order is copied into a service list of five items
                        // (or of none), while a service list of four items gets its own shuffle.
                        if (playlist.items == null
                                || playlist.items.size() == 0
                                || currentPlaylist.shuffleOrder.size() == playlist.items.size()) {
                            playlist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                            shuffleOrderCopied = true;
                        }
                    }
                }
                if (!shuffleOrderCopied) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save state for next time the app is launched
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the icon, persists the
     * name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save state for next time the app is launched
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as the activity's, per
     * Playlist.isSame.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSame(audioService.getPlaylist()));
    }

    /**
     * Below API 23 write-settings access is granted at install, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio140805.this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * reports a device without it.
     */
    private boolean hasTelephony() {

        // Figure out if the device supports telephony
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Shows the spinner as the refresh item's action view, or remembers the request for
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call and enabled only while the service runs this
     * playlist. Max and times come from the service, the poller starts if playing, and user drags
     * seek only while the list is active.
     */
    private void syncPlayerState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when no title view is cached, which happens after
                    // onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                }

                // Sync with the service
                if (audioService.hasCurrentTrack()) {

                    int progress = audioService.getCurrentPosition();
                    // -1 from the service means no position, so progress and text reset to zero
                    // instead of showing -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list;
                        // otherwise the elapsed time follows the thumb but playback is not moved.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is shown only while the service is playing this playlist; every other case shows play.
     */
    private void updateControls(boolean playing) {
        boolean ready = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ready) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ready) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/* Service interaction */

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Update everything
            syncPlayerState();

            // Start blinking if playback of our list is paused
            if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null && !blinker.running) {
                    blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                    blinker.running = true;
                }
            }

            // Update the service with the list
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {

                    // Take over the service's playlist if it is the same list
                    if (currentPlaylist.isSame(playlist)) {
                        currentPlaylist = playlist;
                        audioService.autoRepeatCount = 0;
                        audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.autoRepeatCount = 0;
                    audioService.setResumePlayback(false);
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Update the indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * On binding, the cache service switches to this activity's cache file: a different file saved
     * last is saved out first with ours queued as pendingLoadFile, the same file needs nothing,
     * and no previous file loads ours directly. CacheStateTask then reconciles the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Switch the cache service to this activity's cache file
            if ("Audio140805_cache.dat".length() > 0) {
                if (cacheService.lastSavedFile != null && cacheService.lastSavedFile.length() != 0) {
                    if (!"Audio140805_cache.dat".equals(cacheService.lastSavedFile)) {
                        cacheService.pendingLoadFile = "Audio140805_cache.dat";
                        cacheService.startSave(cacheService.lastSavedFile);
                    } else {
                        cacheService.pendingLoadFile = "";
                    }
                } else {
                    cacheService.startLoad("Audio140805_cache.dat");
                }
            }
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio140805.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }

    };

	/* Components */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each manager broadcast is applied to the activity: a loaded or expanded playlist replaces
     * currentPlaylist with the preference modes reapplied, a missing file triggers expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if the service has no
                // playlist or is running the same one
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio140805_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Persist the playlist again
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.autoRepeatCount = 0;
                    }

                    // Update the transport controls and seek bar with the new state
                    syncPlayerState();

                    // Start blinking if playback is paused
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null && !blinker.running) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                            blinker.running = true;
                        }
                    }
                }
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the resources
                expandPlaylist();
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio140805_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.autoRepeatCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.Audio140805.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the PlaylistManager extra that describes the error
                String value = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws if the STATUS extra is not an exact PlaylistManagerStatus name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner started in
                    // expandPlaylist.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(value);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Placeholder receiver with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Every broadcast is ignored unless this activity's playlist is the one the service is
     * playing, so another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = null;
            if (isPlaylistActive()) {
                if ("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.STATE_CHANGED".equals(action)) {

                    // A missing STATE extra, or one that is not an exact PlaybackState name, is
                    // ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(
                                intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.STATE"));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and resets time; Playing resyncs from the
                    // service; Paused starts the blinker; Stopped resets the bar and clears the
                    // title. The blinker is stopped and the time made visible in every state but
                    // Paused.
                    switch (playbackState) {

                        case Preparing:

                            // Show the title of the new track
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Set controls per the state
                            updateControls(true);

                            // Disable blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            syncPlayerState();

                            // Set controls per the state
                            updateControls(true);

                            // Disable blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Set controls per the state
                            updateControls(false);

                            // Start blinking if not enabled
                            if (blinker != null && !blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                                blinker.running = true;
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            // Set controls per the state
                            updateControls(false);

                            // Disable blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // The list redraws after every state change so each row's playing and paused
                    // marker matches the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {

                        int seekPosition = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    message = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track; text arriving while stopped is blanked
                    // unless the title already shows no_track.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else {
                        // Keep the text cleared while playback is stopped
                        if (audioService != null
                                && audioService.getPlaybackState()
                                == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);
                } else if ("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignore
                } else if ("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Runs off the main thread to reconcile each playlist item's cache entry with the files on
     * disk and the service's playback state; it returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio140805 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean stateChanged = false;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean mountedStorage = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mountedStorage = true;
                }

                // Read once before the loop, so every queued item in this pass follows the same
                // auto-download decision.
                boolean allowAutodownload = NetworkUtils.isAutoDownloadAllowed();

                // Iterate through the list and compare all downloaded flags with
                // what's in the disk cache.
                if (activity.audioService != null) {
                    boolean isCurrentListRunning =
                            activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                    // The empty item stands in when this list is not playing, so no row matches as
                    // the current track.
                    AudioItem track = AudioItem.empty();
                    if (isCurrentListRunning) {
                        track = activity.audioService.getCurrentItem();
                    }

                    int numTracks = activity.currentPlaylist.size();
                    for (int index = 0;
                         index < numTracks && !isCancelled();
                         index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            // This is the same item that's playing
                            boolean isCurrentTrack = false;
                            if (track != null
                                    && item.uri != null
                                    && track.uri != null) {
                                // Both URIs are normalized and compared case-insensitively, so two
                                // spellings of the same address count as the current track.
                                String itemUrl = AudioItem.normalizeUri(item.uri);
                                String sourceUrl = AudioItem.normalizeUri(track.uri);
                                isCurrentTrack = itemUrl.equalsIgnoreCase(sourceUrl);
                            }

                            // Compare the cache to the disk
                            if (activity.cacheService.contains(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked cached is demoted when storage is unmounted, the
                                // URL is empty or the file at its cache path no longer exists.
                                if (cacheItem.isCached) {
                                    if (!mountedStorage
                                            || activity.cacheService == null
                                            || url == null
                                            || url.length() <= 0
                                            || !new File(activity.cacheService.getPath(url)).exists()) {
                                        activity.cacheService.setCached(url, false);
                                        stateChanged = true;
                                    }
                                }

                                // Set the downloading status if needed
                                CacheItem.Status downloadStatus = cacheItem.status;
                                // A queued item starts downloading only when auto-download is
                                // allowed and the item is cacheable and not a live stream.
                                if (allowAutodownload
                                        && downloadStatus == CacheItem.Status.QUEUED) {
                                    // If the file is in the queue and we want autodownload,
                                    // just add it for downloading.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((downloadStatus == CacheItem.Status.PLAYING
                                        || downloadStatus == CacheItem.Status.STREAMING)
                                        && (!isCurrentListRunning || !isCurrentTrack)) {
                                    // Only the current track may be marked playing
                                    activity.cacheService.setStatus(url,
                                            CacheItem.Status.STOPPED);

                                    stateChanged = true;
                                }
                            }

                            // Update the playing status of the current track
                            if (isCurrentListRunning && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.Status.STREAMING);

                                        stateChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.Status.PLAYING);

                                        stateChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.Status.PAUSED);

                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached-file check runs; statuses are
                    // left untouched.
                    int numTracks = activity.currentPlaylist.size();
                    for (int index = 0;
                         index < numTracks && !isCancelled();
                         index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            // Compare the cache to the disk
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    if (!mountedStorage
                                            || activity.cacheService == null
                                            || url == null
                                            || url.length() <= 0
                                            || !new File(activity.cacheService.getPath(url)).exists()) {
                                        activity.cacheService.setCached(url, false);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return stateChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw, since onStop may already have torn down the
            // service bindings.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
