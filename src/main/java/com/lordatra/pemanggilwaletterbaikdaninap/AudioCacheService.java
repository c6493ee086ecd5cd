/*
 * Runs an Android service that keeps a map from audio URIs to cache records and drives three
 * helper services by intent: a file downloader, a saver that writes the map to a file, and a
 * loader that reads it back. Commands arrive as actions in onStartCommand. Each helper reports
 * back by broadcast to one of three inner receivers, registered in onCreate, which update the map
 * and re-broadcast AudioCache events. The receivers and commands share the cache map plus the
 * saving, loading, pending-load and last-saved file names, and a finished save starts any pending
 * load. onDestroy unregisters the receivers, saves the map to the last loaded file, and then drops
 * the map.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lordatra.pemanggilwaletterbaikdaninap.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore call is forwarded to the cache field, so bound clients and the receivers see
 * one shared map.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Acts only on reports whose FILENAME equals loadingFile. Reports for any other file, or
     * arriving after loadingFile was reset to an empty string, are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFile;
            if ("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                audioFile = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
                if (audioFile != null && audioFile.equals(loadingFile)) {
                    // Remembers the loaded file so onDestroy writes the map back to the same file.
                    lastSavedFile = audioFile;
                    // The loaded map replaces the whole cache. The old map's listener does not
                    // come with it, so the listener is attached again just below.
                    cache = intent.getParcelableExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUDIO_CACHE");
                    // Clears a deferred load of this same file, so a later save outcome does not
                    // start the load again.
                    if (audioFile.equals(pendingLoadFile))
                        pendingLoadFile = "";
                    // Same forwarding as in onCreate: every status change becomes a STATUS_CHANGE
                    // broadcast and is then passed on to the external listener, if one is set.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String audioUri, Status status) {
                            broadcastStatus(audioUri, status);
                            if (listener != null)
                                listener.onStatusChanged(audioUri, status);
                        }
                    });
                    Intent ret = new Intent();
                    ret.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.LOADED");
                    ret.addCategory(Intent.CATEGORY_DEFAULT);
                    ret.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", audioFile);
                    sendBroadcast(ret);
                    // Loading state is cleared only after the LOADED broadcast is sent. startLoad
                    // refuses only a file equal to loadingFile, so after this the same file can be
                    // loaded again.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                audioFile = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
                if (audioFile != null && audioFile.equals(loadingFile)) {
                    broadcastCancelled(audioFile);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                audioFile = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
                if (audioFile != null && audioFile.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Matches reports against savingFile. On SAVED, CANCELLED or ERROR alike it clears the save
     * state and then starts any load deferred by pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFile;
            if ("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                audioFile = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
                if (audioFile != null && audioFile.equals(savingFile)) {
                    Intent ret = new Intent();
                    ret.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.SAVED");
                    ret.addCategory(Intent.CATEGORY_DEFAULT);
                    ret.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", audioFile);
                    sendBroadcast(ret);
                    saving = false;
                    savingFile = "";
                    // A deferred load waits until the save has ended. startLoad clears
                    // pendingLoadFile itself when it starts, and the next line also clears it when
                    // startLoad returned early, for example because that file is already loading.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                audioFile = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
                if (audioFile != null && audioFile.equals(savingFile)) {
                    broadcastCancelled(audioFile);
                    saving = false;
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                audioFile = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
                if (audioFile != null && audioFile.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reports are keyed by FROM_URI. URIs that are empty or not present in the map are ignored, so
     * a download for an entry that no longer exists changes nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUrl;
            String action = intent.getAction();
            if ("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUrl = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {
                    String toPath = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH");
                    cache.setStatus(fromUrl, Status.DOWNLOADING);
                    broadcastDownloading(fromUrl, toPath);
                }
            }
            // This is a separate if rather than an else-if after DOWNLOADING. Since the action can
            // equal only one string, at most one branch runs either way.
            if ("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUrl = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {
                    String toPath = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH");
                    // The item is flagged as cached before its status moves to DOWNLOADED. The
                    // AUTOPLAY flag from the downloader is passed through unchanged.
                    cache.setCached(fromUrl, true);
                    cache.setStatus(fromUrl, Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUrl, toPath, autoplay);
                }
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUrl = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
                    cache.setStatus(fromUrl, Status.CANCELLED);
            } else if ("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUrl = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {
                    cache.setStatus(fromUrl, Status.ERROR);
                    String error = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent in the FILE extra of the ERROR
                    // broadcast. With no message, the generic broadcastError sends an empty FILE
                    // extra instead.
                    if (error != null && error.length() > 0) {
                        Intent ret = new Intent();
                        ret.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.ERROR");
                        ret.addCategory(Intent.CATEGORY_DEFAULT);
                        ret.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILE", error);
                        sendBroadcast(ret);
                    } else
                        broadcastError();
                }
            }
        }
    }

    // Cache file name that is saved back when the service is destroyed
    String lastSavedFile = "";
    /**
     * The file to load once the current save ends. An empty string means no load is waiting.
     */
    String pendingLoadFile = "";
    /**
     * Starts as a fresh map. A LOADED report replaces it, and onDestroy sets it to null, which is
     * why each forwarding method below checks it for null.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * The single external listener. It is not set on the map itself: the map's own listener
     * forwards to it, so it can be swapped without re-attaching anything.
     */
    private CacheListener listener;
    private boolean saving;
    /**
     * The file the running save writes to. startSave and the saver receiver compare against it,
     * and it is an empty string when no save is running.
     */
    private String savingFile;
    private boolean loading;
    /**
     * The file the running load reads, compared the same way by startLoad and the loader receiver.
     */
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Each forwarding method returns a neutral value once cache is null after onDestroy: an empty
     * item, an empty string, false, or Status.NONE.
     */
    @Override
    public final CacheItem getItem(String audioUri) {
        if (cache != null)
            return cache.getItem(audioUri);
        else
            return CacheItem.empty();
    }
    @Override
    public final String getCacheFolder() {
        if (cache != null)
            return cache.getCacheFolder();
        else
            return "";
    }
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }
    @Override
    public final void setProgress(String audioUri, int progress) {
        if (cache != null)
            cache.setProgress(audioUri, progress);
    }
    @Override
    public final void setProgressStatus(String audioUri, int progress, Status status) {
        if (cache != null)
            cache.setProgressStatus(audioUri, progress, status);
    }
    @Override
    public final void setStatus(String audioUri, Status status) {
        if (cache != null)
            cache.setStatus(audioUri, status);
    }
    @Override
    public final void setPath(String audioUri, String cachedPath) {
        if (cache != null)
            cache.setPath(audioUri, cachedPath);
    }
    @Override
    public final void setCached(String audioUri, boolean cached) {
        if (cache != null)
            cache.setCached(audioUri, cached);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    /**
     * Returns true when the file is already present or a download was handed to FileDownloader. It
     * returns false for a null cache, an empty URI, or no network. Example: with overwrite false
     * and an item that is cached and whose file exists, the status becomes READY, ALREADY_IN_CACHE
     * is broadcast, and no network is needed. If the file is missing from disk, the code falls
     * through and downloads it again.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(fromUri, Status.READY);
                broadcastAlreadyDownloaded(fromUri, toPath, autoplay);
                return true;
            }
        }
        // The network check comes after the cache check, so files already on disk can still be
        // served while offline.
        if (!NetworkUtils.isNetworkAvailable())
            return false;
        // The item is marked QUEUED before the downloader starts. From here on, its progress comes
        // back only through FileDownloaderReceiver.
        cache.setStatus(fromUri, Status.QUEUED);
        File dir = new File(cache.getCacheFolder());
        // The cache folder is created first, so the path from createPath has a parent directory.
        // The result of mkdirs is not checked.
        dir.mkdirs();
        String toPath = cache.createPath(fromUri);
        // The new path is stored in the map, and the extra on the next lines reads it back from
        // the map.
        cache.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.OVERWRITE", overwrite);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        return true;
    }
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", toPath);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    /**
     * Error without detail: FILE is an empty string and no ERROR_MESSAGE extra is sent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * Error with detail: the message goes in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILE", file);
        sendBroadcast(intent);
    }
    final void broadcastAlreadyDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", toPath);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    /**
     * Returns false only when there is no cache, the URI is empty, or the item is not cached.
     * Otherwise it returns true at once, even though the deletion finishes later and reports
     * through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String fileUri) {
        if (cache == null || fileUri == null || fileUri.length() <= 0 || !cache.isCached(fileUri))
            return false;
        final String path = cache.getPath(fileUri);
        // A cached item with no path is left unchanged and still counts as success.
        if (path == null || path.length() <= 0)
            return true;
        File file = new File(path);
        // The file is already gone, so the flags are reset right away and no DELETED broadcast is
        // sent.
        if (!file.exists()) {
            cache.setCached(fileUri, false);
            cache.setStatus(fileUri, Status.READY);
            return true;
        }
        // path is final so the callback can use it. On failure the error message contains the
        // path, through the unable_to_delete_file string.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean status) {
                if (status) {
                    // The service's own setters, since onDestroy may have dropped the cache by now.
                    setCached(fileUri, false);
                    setStatus(fileUri, Status.READY);
                    broadcastDeleted(fileUri, path);
                } else
                    broadcastError(fileUri, getString(R.string.unable_to_delete_file, path));
            }
        })
        .execute(path);
        return true;
    }
    final void broadcastDeleted(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", fileUri);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
    /**
     * The status is sent by its enum name, together with the URI in FILE.
     */
    final void broadcastStatus(String audioUri, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.STATUS", status.name());
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILE", audioUri);
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String audioFile) {
        Intent intent = new Intent();
        intent.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", audioFile);
        sendBroadcast(intent);
    }
    @Override
    public final boolean contains(String audioUrl) {
        return (cache != null) ? cache.contains(audioUrl) : false;
    }
    @Override
    public final boolean isCached(String audioUri) {
        return (cache != null) ? cache.isCached(audioUri) : false;
    }
    @Override
    public final Status getStatus(String audioUri) {
        return (cache != null) ? cache.getStatus(audioUri) : Status.NONE;
    }
    @Override
    public final String getPath(String audioUri) {
        return (cache != null) ? cache.getPath(audioUri) : "";
    }
    @Override
    public final String getFileName(String audioUri) {
        return (cache != null) ? cache.getFileName(audioUri) : "";
    }
    @Override
    public final String createPath(String audioUri) {
        return (cache != null) ? cache.createPath(audioUri) : "";
    }
    /**
     * Ignores empty names, a null cache, and the file already being saved. It does not check the
     * saving flag, so a save to a different file replaces savingFile, and reports from the earlier
     * save are then ignored. cache must be an AudioCacheMap for the cast that parcels the whole
     * map.
     */
    final void startSave(String saveFile) {
        if (saveFile == null || saveFile.length() <= 0 || cache == null || saveFile.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", saveFile);
        saving = true;
        savingFile = saveFile;
        startService(intent);
    }
    /**
     * Works like startSave but does not wait for a running save. Loads that must wait go through
     * pendingLoadFile, which the saver receiver drains.
     */
    final void startLoad(String loadFile) {
        if (loadFile == null || loadFile.length() <= 0 || cache == null || loadFile.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", loadFile);
        loading = true;
        loadingFile = loadFile;
        startService(intent);
        if (loadFile.equals(pendingLoadFile))
            pendingLoadFile = "";
    }
    /**
     * On API 33 and later, receivers are registered as not exported, so broadcasts from other apps
     * do not reach them. Older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY map is replaced by a fresh one, so the service never
        // writes into AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String audioUri, Status status) {
                broadcastStatus(audioUri, status);
                if (listener != null)
                    listener.onStatusChanged(audioUri, status);
            }
        });
        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice. Save and load state start cleared together with their receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond bringing the
        // service up.
        String action = intent.getAction();
        String fileName;
        if (action.equals("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
            // With no file name given, SAVE_CACHE and LOAD_CACHE both use the same default cache
            // file.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.lordatra.pemanggilwaletterbaikdaninap_cache.dat";
            startSave(fileName);
        } else if (action.equals("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.lordatra.pemanggilwaletterbaikdaninap_cache.dat";
            startLoad(fileName);
        } else if (action.equals("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.DOWNLOAD")) {
            String audioUri = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", false);
            downloadFile(audioUri, overwrite, autoplay);
        } else if (action.equals("com.lordatra.pemanggilwaletterbaikdaninap.AudioCache.action.DELETE")) {
            fileName = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
            // For DELETE, the FROM_URI extra holds the cached URI, not a file name.
            deleteCachedFile(fileName);
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // intents are pending.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the outcome of the final save below is not received
        // here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is reset before startSave runs, so the duplicate check cannot reject the
            // final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run before cache is set to null, because startSave returns early on a null cache.
        // If no file was ever loaded, lastSavedFile is empty and nothing is saved.
        startSave(lastSavedFile);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
}
