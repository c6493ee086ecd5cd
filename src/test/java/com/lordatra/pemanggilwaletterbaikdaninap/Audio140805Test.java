/*
 * Robolectric tests of the Audio140805 screen, launched through AppHost before each test and
 * reached through it for its bound services. After every action the tests call host.settle()
 * before asserting on its effects. The helpers find views, click buttons and choose options or
 * context menu items on the current activity field. That field is reassigned after a recreation so
 * the helpers reach the new screen. The tests cover the track list, playback through AudioService,
 * and repeat and shuffle with their stored preferences. They also cover sharing, the track info
 * dialog across recreation, the permission flow for setting a notification sound, the playlist
 * refresh, and keeping the cache service in line with the disk. The titles read from resources are
 * the expected row texts in row order.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen as the app joins it, run through the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio140805Test {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own host and a fresh
     * launch.
     */
    private final AppHost host = new AppHost();
    private Audio140805 activity;
    private String[] titles;

    @Before
    public void launch() throws Exception {
        activity = host.launch();
        // Row i of the list and item i of the service's playlist carry titles[i], which the
        // assertions rely on.
        titles = activity.getResources().getStringArray(R.array.Audio140805_track_titles);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        // Goes through the options menu, the same path a toolbar tap takes.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** A choice of the row's context menu, as onCreateTrackContextMenu adds it. */
    private void contextMenu(int group, int row) throws Exception {
        // Same as chooseFromContextMenu but settled afterwards. The unsettled form lets a test see
        // the progress dialog while the info fetch is still running.
        chooseFromContextMenu(group, row);
        host.settle();
    }

    private void chooseFromContextMenu(int group, int row) {
        // The item id is the row and the group id picks the action, as the calls here use them: 6
        // for track info and 2 for the notification sound.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void opensWithTheBundledTracks() throws Exception {
        assertEquals(activity.getString(R.string.Audio140805_activity_title), activity.getActionBar().getTitle());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // Rows are plain TextViews, so child 0 shows the first title directly.
        assertEquals(titles[0], ((TextView) list().getChildAt(0)).getText().toString());
        // At launch, play is shown, pause is hidden and the shuffle indicator is visible.
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.indicator_shuffle));
        assertEquals("0:00", text(R.id.time_current));

        // Before any track plays, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsATappedRowWithTransportAndSeeking() throws Exception {
        // The same AudioService instance the screen is bound to, so its state can be compared with
        // the UI.
        AudioService service = host.service(AudioService.class);
        list().getChildAt(1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The total time text is TimeFormatter's rendering of the service's duration.
        assertEquals(TimeFormatter.format(service.getDuration()), text(R.id.time_total));
        // A state broadcast with no state is ignored.
        activity.sendBroadcast(new Intent("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        // The pause button is still shown, so the state-less broadcast did not reset the controls.
        assertTrue(shown(R.id.pause));

        // The time ticks each second while playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms of simulated main-looper time the current time reads one second.
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. The progress value lands unchanged
        // as the service position, so the bar works in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // Runs the work the listener posted, so the seek reaches the service before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        // Paused, the time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Samples the visibility once the blinking is underway, then expects it flipped 500 ms
        // later.
        boolean visible = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next moves from row 1 to row 2, and previous comes back to row 1.
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], service.getCurrentItem().title);

        // Stopping from the menu also clears the shown title to an empty string.
        menu(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreStored() throws Exception {
        // The preferences file is named after AudioActivity, not the screen class; mode 0 is
        // MODE_PRIVATE.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.lordatra.pemanggilwaletterbaikdaninap.AudioActivity", 0);
        AudioService service = host.service(AudioService.class);
        // Each repeat click moves to the next mode in the order ONE_TRACK, ALL_TRACKS, OFF. The
        // mode is stored by enum name under REPEAT_MODE and applied to the service, and the third
        // click closes the cycle.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(mode, service.getRepeatMode());
        }

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The played order follows the shown order
        playlist.setCurrentIndex(-1);
        click(R.id.play);
        assertEquals(playlist.shuffleOrder.get(0).intValue(), playlist.getCurrentIndex());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesTheListeningTextFromTheToolbarAndTheRowsMenu() throws Exception {
        // Sharing needs a current track, so row 0 is played first.
        list().getChildAt(0).performClick();
        host.settle();
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        // The intent is started as ACTION_SEND itself, not wrapped in a chooser.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[0]),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // A long press on a row: the menu dialog that Android shows, then Share from it
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), longPress(2));
        // Position 4 is Share, the fifth of the items listed above.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, 4, 0);
        host.settle();
        assertEquals(activity.getString(R.string.listening_to, titles[2]),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Without telephony there is no ringtone item
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A new long press builds the menu again, so it reflects phone type NONE and leaves out
        // the ringtone item.
        assertFalse(longPress(2).contains(activity.getString(R.string.audio_context_menu_ringtone)));
    }

    /** Long-presses a row and lists the items of the menu dialog that Android shows. */
    private List<String> longPress(int row) throws Exception {
        // The long press opens the row's context menu, which shows as a platform AlertDialog with
        // a list.
        list().getChildAt(row).performLongClick();
        host.settle();
        // Labels are read from the adapter, so every item counts whatever the ListView has laid
        // out.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            names.add(items.getItem(i).toString());
        }
        return names;
    }

    /** Tags the bundled track of a row, as MediaMetadataRetriever reads them from its asset. */
    private void tag(int row, String title, String artist) throws Exception {
        // The files array is indexed like the titles array, so row picks that row's asset.
        String file = activity.getResources().getStringArray(R.array.Audio140805_track_files)[row];
        try (AssetFileDescriptor afd = activity.getAssets().openFd(file)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The tags are registered under the DataSource made from the asset's descriptor, start
            // offset and length.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
    }

    /** The info dialog's title, once it shows and no progress dialog does. */
    private String infoTitle() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Fails if any progress dialog is still showing, that is, if the info fetch has not
            // ended.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is the support-library AlertDialog, unlike the platform one that holds
        // the context menu.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void trackInfoShowsEachTracksTagsAndSurvivesRecreation() throws Exception {
        tag(1, "Inap", "Lordatra");
        // An empty artist is given to row 2 so the artist view's hiding can be checked.
        tag(2, "Piyik", "");
        contextMenu(6, 1);
        assertEquals("Inap", infoTitle());
        assertEquals("Lordatra", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        contextMenu(6, 2);
        assertEquals("Piyik", infoTitle());
        // With an empty artist the artist line is GONE, not just blank.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // The open info dialog is shown again by the recreated screen
        host.screen.recreate();
        host.settle();
        assertEquals("Piyik", infoTitle());

        // Recreated while the fetch runs, the new screen carries it on
        activity = (Audio140805) host.screen.get();
        // The field now holds the recreated screen, which the context menu helper needs.
        // Cancelling the reshown dialog makes the next latest dialog the new progress dialog.
        ShadowDialog.getLatestDialog().cancel();
        chooseFromContextMenu(6, 1);
        // Unsettled, the fetch is still running, so its progress dialog is the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.screen.recreate();
        host.settle();
        // The screen recreated mid-fetch ends by showing row 1's info, not the progress dialog.
        assertEquals("Inap", infoTitle());
    }

    @Test
    public void trackInfoCallbacksLeaveTheirResultOnTheScreen() throws Exception {
        // Row 1's item, taken from the adapter's playlist so the callbacks get the same item the
        // screen holds.
        AudioItem item = ((TrackListAdapter) list().getAdapter()).playlist.getItem(1);
        TrackInfo info = new TrackInfo();
        info.trackName = "Inap";
        info.albumName = "Walet";
        // The callback, run directly, opens the info dialog with the track name as title and the
        // album name in its album line.
        new TrackInfoLoadedListener(activity, item).onTrackInfoLoaded(info);
        assertEquals("Inap", infoTitle());
        assertEquals("Walet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album_text)).getText().toString());
        new TrackInfoLoadedListener(activity, item).onTrackInfoLoaded(null);
        // With null info the dialog falls back to the item's own title.
        assertEquals(titles[1], infoTitle());

        ResolvedTrackCallback lookup = new ResolvedTrackCallback(activity, item);
        lookup.onError("lost", -1);
        lookup.onError("ignored", -2);
        // The message from the -1 call is kept; the one from the -2 call does not replace it.
        assertEquals("lost", activity.errorMessage);

        chooseFromContextMenu(6, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Run while the progress dialog shows, it dismisses that dialog and toasts the failure
        // text.
        new TrackInfoFailedRunnable(activity).run();
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this uid and package. Errored makes the screen prompt
        // first, and allowed lets the flow go on.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void notificationSoundAsksForThePermissionsThenIsSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 2 on row 3 asks to set that row's track as the notification sound.
        contextMenu(2, 3);
        // Write settings first: the prompt, then the system's page
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The write-settings page is started for a result, which the screen waits for before going
        // on.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, so the screen's check passes when the
        // result comes back.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result uses request code 2, and the permission is granted in the shadow beforehand
        // so any later check also passes.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The flow ends with a default notification sound set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshRebuildsTheListThroughThePlaylistManager() throws Exception {
        Playlist before = ((TrackListAdapter) list().getAdapter()).playlist;
        // The refresh item shows a spinner while the manager rebuilds the list
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Not settled yet, so the refresh item can still be seen showing its spinner.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        // After the rebuild the spinner is removed and the item has no action view.
        assertNull(refresh.getActionView());
        Playlist after = ((TrackListAdapter) list().getAdapter()).playlist;
        // The adapter holds a new Playlist instance with the same number of tracks.
        assertNotSame(before, after);
        assertEquals(titles.length, after.size());
        assertEquals(PlaylistManagerStatus.SAVED, Audio140805_PlaylistManager.getStatus(activity));
    }

    @Test
    public void bindsTheCacheServiceAndBringsItInLineWithTheDisk() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The name of the file the cache service last saved to.
        assertEquals("Audio140805_cache.dat", cache.lastSavedFile);

        // An entry marked cached whose file is missing is marked not cached when the screen
        // comes back
        String uri = ((TrackListAdapter) list().getAdapter()).playlist.getItemUri(0);
        // Only the flag is set and no file exists for it, so the screen's check on coming back
        // must clear it.
        cache.setCached(uri, true);
        // Drives the screen through pause, stop and restart, the path by which it comes back.
        host.screen.pause().stop().restart();
        host.settle();
        assertFalse(cache.isCached(uri));

        // Destroying the cache service leaves its data file in the app's files directory.
        cache.onDestroy();
        host.settle();
        assertTrue(new File(activity.getFilesDir(), "Audio140805_cache.dat").exists());
    }
}
