/*
 * Hosts the app in a Robolectric JVM test, standing in for Android in starting the activity,
 * binding and running services, running AsyncTasks and delivering broadcasts. launch must run
 * first: it routes AsyncTasks to a paused executor, gives ShadowMediaPlayer each bundled Ogg
 * asset's duration keyed by file offset, registers the two service bindings and starts the
 * launcher activity. settle then loops over the main looper, started services and queued tasks
 * until none has work left. One map of service instances makes every start and bind reach the same
 * object.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's host under Robolectric, playing Android's part: it starts the manifest's launcher
 * activity, binds the services through their own onBind, runs each service that is started with
 * its intent (one instance of each, as Android keeps), runs the background tasks and delivers the
 * broadcasts. MediaPlayer decodes nothing here, so the host tells it each bundled track's real
 * duration, read from the Ogg file.
 * <p>
 * The README's start command runs {@link #start()}: it prints what the screen shows and saves a
 * screenshot. The screen's tests drive the app through the same host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, shared by bind and settle.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTasks queue here and run only when settle calls runAll, so the loop decides how tasks
     * interleave with main-thread work.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * Maps an asset's start offset to its duration in ms; a played asset is named by its offset,
     * which is how a MediaPlayer source is matched to a track.
     */
    private final Map<Long, Integer> durationsByOffset = new HashMap<>();
    /**
     * Wrapped in FilterComparison so that an equal intent from Robolectric's started list is
     * recognised as a bind.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Incremented for each command, so every onStartCommand gets a new start id.
     */
    private int startId;
    ActivityController<? extends Activity> screen;

    @Test
    public void start() throws Exception {
        Audio140805 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Toolbar: " + activity.getActionBar().getTitle());
        // Only the rows currently laid out as children are printed.
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("Row " + row + ": " + text(list.getChildAt(row)));
        }
        System.out.println("Controls: " + text(activity.findViewById(R.id.track_title)) + " | "
                + text(activity.findViewById(R.id.time_current)) + " / "
                + text(activity.findViewById(R.id.time_total)));
        System.out.println("Screenshot: " + screenshot(activity));
    }

    /** Starts the launcher activity with its services, and lets everything settle. */
    Audio140805 launch() throws Exception {
        // Must happen before the activity is created, so tasks it starts go to the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        // Names an asset-backed file descriptor "asset@" plus its offset, which offset() parses
        // back.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A source with no known offset gets duration -1.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durationsByOffset.getOrDefault(offset(source), -1), 0));
        // Opens each listed track as a descriptor to learn its start offset, the same key that the
        // transform above produces.
        for (String file : app.getResources().getStringArray(R.array.Audio140805_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
                durationsByOffset.put(afd.getStartOffset(), oggDuration(file));
            }
        }
        // The intents the screen binds with, each answered by its service's own onBind
        bind(new Intent("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.START", null, app, AudioCacheService.class));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible.
        screen = Robolectric.buildActivity(launcher, intent).setup();
        settle();
        return (Audio140805) screen.get();
    }

    /** Runs the started services and background tasks and delivers what they post, until done. */
    void settle() throws Exception {
        while (true) {
            // Posted work from services and tasks runs first, so any service it starts shows up in
            // the check below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists bound intents with the started ones; binding starts no command
            if (intent != null && bindIntents.contains(new Intent.FilterComparison(intent))) {
                // getNextStartedService has already taken this entry off the list, so skipping it
                // moves on to the next one.
                continue;
            }
            if (intent != null) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // Flags are 0, and the start id rises with each command.
                service.onStartCommand(intent, 0, ++startId);
                // An IntentService hands the intent to its own worker looper, so idling that
                // looper runs onHandleIntent right here.
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            } else if (backgroundTasks.runAll() == 0) {
                return;
            }
        }
    }

    private void bind(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        bindIntents.add(new Intent.FilterComparison(intent));
        // Later bindService calls with this intent receive the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private static long offset(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        // "asset@" is six characters, so the rest is the offset; any other source gives -1, which
        // matches no entry.
        return name.startsWith("asset@") ? Long.parseLong(name.substring(6)) : -1;
    }

    /** An Ogg Vorbis asset's length: its last granule position over its sample rate, in ms. */
    private int oggDuration(String file) throws IOException {
        byte[] data;
        try (InputStream in = app.getAssets().open(file)) {
            data = in.readAllBytes();
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The identification header follows the first page's 27-byte header and its lacing.
        int rate = buffer.getInt(27 + (data[26] & 0xff) + 12);
        // The last "OggS" capture pattern marks the final page; ISO-8859-1 maps each byte to one
        // char, so the index is also a byte offset.
        int last = new String(data, "ISO-8859-1").lastIndexOf("OggS");
        // The granule position is the 8 bytes at offset 6 of that page header, counted in samples;
        // for example, 441000 samples at 44100 Hz give 10000 ms.
        return (int) (buffer.getLong(last + 6) * 1000 / rate);
    }

    private static String text(View view) {
        // Views that are not text print their toString.
        return view instanceof TextView ? ((TextView) view).getText().toString() : String.valueOf(view);
    }

    /** Draws the whole window into target/screenshot.png. */
    static File screenshot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
