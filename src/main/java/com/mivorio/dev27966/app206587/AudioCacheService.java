/*
 * Keeps an in-memory map from audio URLs to cached files and runs downloads, deletions, and saving
 * or loading of that map through helper services and intents. Requests come in as onStartCommand
 * actions or as calls on the bound service. The helpers answer with broadcasts, which the three
 * inner receivers turn into cache status updates and AudioCache broadcasts. The cache, loadedFile,
 * pendingFile, savingFile and loadingFile fields are shared between the public methods and the
 * receivers. onCreate must register the receivers before any reply can be handled, and switchCache
 * saves the current map before the next one is loaded.
 */
package com.mivorio.dev27966.app206587;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheLoader query and update is forwarded to the cache field; that field starts as a fresh
 * AudioCacheMap and is replaced as a whole when a saved map finishes loading.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Name of the cache file last loaded. While empty, switchCache loads directly instead of
     * saving first.
     */
    private String loadedFile = "";
    /**
     * File waiting to be loaded once the save in flight reports back. An empty string means
     * nothing is queued.
     */
    private String pendingFile = "";
    /**
     * Names of the save and load in flight. Replies from the saver and loader are accepted only
     * when their FILENAME matches, and a repeat request for the same name is skipped while it is
     * set.
     */
    private String savingFile, loadingFile;
    private boolean saving, loading;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private CacheLoader.Listener listener;
    /**
     * onDestroy sets this to null, which is why every delegating method checks it and returns a
     * neutral default.
     */
    private CacheLoader cache = new AudioCacheMap();
    private final Handler handler;
    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to it. Older versions use the plain overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    /**
     * Does nothing for a null or empty name, a null cache, or a name already being saved. The map
     * is cast to AudioCacheMap and put into the intent as a parcelable extra, so cache must hold
     * that type.
     */
    private void saveCache(String sFileName) {
        if ((sFileName != null) && (sFileName.length() > 0)) {
            if (cache != null) {
                if (!sFileName.equals(savingFile)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    i.putExtra("com.mivorio.dev27966.app206587.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    i.putExtra("com.mivorio.dev27966.app206587.extra.FILENAME", sFileName);
                    // The in-flight name is recorded before the saver starts, so its SAVED,
                    // CANCELLED or ERROR reply can be matched to it.
                    saving = true;
                    savingFile = sFileName;
                    startService(i);
                }
            }
        }
    }
    @Override
    public final CacheItem getItem(String sUrl) {
        // After onDestroy this returns CacheItem.empty() rather than null.
        return (cache != null) ? cache.getItem(sUrl) : CacheItem.empty();
    }
    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }
    @Override
    public final void setListener(CacheLoader.Listener l) {
        listener = l;
    }
    @Override
    public final void setItemProgress(String sUrl, int nProgress) {
        if (cache != null) {
            cache.setItemProgress(sUrl, nProgress);
        }
    }
    @Override
    public final void setItemState(String sUrl, int nProgress, CacheItem.Status stat) {
        if (cache != null) {
            cache.setItemState(sUrl, nProgress, stat);
        }
    }
    @Override
    public final void setItemStatus(String sUrl, CacheItem.Status stat) {
        if (cache != null) {
            cache.setItemStatus(sUrl, stat);
        }
    }
    @Override
    public final void setFilePath(String sUrl, String sPath) {
        if (cache != null) {
            cache.setFilePath(sUrl, sPath);
        }
    }
    @Override
    public final void setDownloaded(String sUrl, boolean bDownloaded) {
        if (cache != null) {
            cache.setDownloaded(sUrl, bDownloaded);
        }
    }
    /**
     * Returns true when the file is already on disk, after broadcasting ALREADY_IN_CACHE, or when
     * a download was handed to FileDownloader. Returns false for a null cache, a null or empty
     * URI, or no connectivity. Example: bOverwrite is false, hasFile is true, but the file was
     * removed from disk; the existence check fails and a fresh download is queued.
     */
    public final boolean download(final String sFromUri, final boolean bOverwrite, final boolean bAutoPlay) {
        if (cache != null) {
            if ((sFromUri != null) && (sFromUri.length() > 0)) {
                // The existing entry is checked only when overwriting is not requested. With
                // bOverwrite true, the method always goes straight to a new download.
                if (!bOverwrite) {
                    if (cache.hasFile(sFromUri)) {
                        String sToPath = cache.getFilePath(sFromUri);
                        File f = new File(sToPath);
                        // The map may record a path whose file no longer exists, so the entry
                        // alone is not trusted.
                        if (f.exists()) {
                            cache.setItemStatus(sFromUri, CacheItem.Status.READY);
                            Intent messageIntent = new Intent();
                            messageIntent
                                    .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.ALREADY_IN_CACHE");
                            messageIntent
                                    .addCategory("android.intent.category.DEFAULT");
                            messageIntent
                                    .putExtra(
                                            "com.mivorio.dev27966.app206587.extra.FROM_URI",
                                            sFromUri);
                            messageIntent
                                    .putExtra(
                                            "com.mivorio.dev27966.app206587.extra.TO_PATH",
                                            sToPath);
                            messageIntent
                                    .putExtra(
                                            "com.mivorio.dev27966.app206587.extra.AUTOPLAY",
                                            bAutoPlay);
                            sendBroadcast(messageIntent);
                            return true;
                        }
                    }
                }
                if (ConnectivityChecks.isAvailable()) {
                    // The item is marked QUEUED before the downloader starts. Later DOWNLOADING,
                    // DOWNLOADED, CANCELLED or ERROR broadcasts then move it on from there.
                    cache.setItemStatus(sFromUri, CacheItem.Status.QUEUED);
                    File cp = new File(cache.getCachePath());
                    // mkdirs returns false when the directory already exists, so its result is not
                    // used.
                    cp.mkdirs();
                    // The generated path is stored in the map first, and TO_PATH is read back from
                    // the map. The downloader target and the recorded path are therefore the same
                    // string.
                    String sFileName = cache.generatePath(sFromUri);
                    cache.setFilePath(sFromUri, sFileName);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", sFromUri);
                    i.putExtra("com.mivorio.dev27966.app206587.extra.TO_PATH", cache.getFilePath(sFromUri));
                    i.putExtra("com.mivorio.dev27966.app206587.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", bAutoPlay);
                    i.putExtra("com.mivorio.dev27966.app206587.extra.OVERWRITE", false);
                    final ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.mivorio.dev27966.app206587.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(i);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Generic error broadcast with an empty FILE and no ERROR_MESSAGE. It is used when no specific
     * message or URL is available.
     */
    final void broadcastError() {
        Intent messageIntent = new Intent();
        messageIntent
                .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.ERROR");
        messageIntent.addCategory("android.intent.category.DEFAULT");
        messageIntent.putExtra(
                "com.mivorio.dev27966.app206587.extra.FILE",
                "");
        sendBroadcast(messageIntent);
    }
    /**
     * The status is sent as its enum name string, with the URL under FILE. The map listener calls
     * this for every reported change.
     */
    final void broadcastStatusChange(final String sUrl, final CacheItem.Status stat) {
        Intent messageIntent = new Intent();
        messageIntent
                .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.STATUS_CHANGE");
        messageIntent.addCategory("android.intent.category.DEFAULT");
        messageIntent.putExtra(
                "com.mivorio.dev27966.app206587.extra.STATUS",
                stat.name());
        messageIntent.putExtra(
                "com.mivorio.dev27966.app206587.extra.FILE",
                sUrl);
        sendBroadcast(messageIntent);
    }
    @Override
    public final boolean contains(String sUrl) {
        return (cache != null) ? cache.contains(sUrl) : false;
    }
    @Override
    public final boolean hasFile(String sUrl) {
        return (cache != null) ? cache.hasFile(sUrl) : false;
    }
    @Override
    public final CacheItem.Status getStatus(String sUrl) {
        return (cache != null) ? cache.getStatus(sUrl) : CacheItem.Status.NONE;
    }
    @Override
    public final String getFilePath(String sUrl) {
        return (cache != null) ? cache.getFilePath(sUrl) : "";
    }
    @Override
    public final String getUrl(String sPath) {
        return (cache != null) ? cache.getUrl(sPath) : "";
    }
    @Override
    public final String generatePath(String sUrl) {
        return (cache != null) ? cache.generatePath(sUrl) : "";
    }
    /**
     * Uses the same guards as saveCache. If the requested name is the queued pendingFile, it is
     * cleared here so the save-finished path does not load it a second time.
     */
    final void loadCache(String sFileName) {
        if ((sFileName != null) && (sFileName.length() > 0)) {
            if (cache != null) {
                if (!sFileName.equals(loadingFile)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev27966.app206587.extra.FILENAME", sFileName);
                    loading = true;
                    loadingFile = sFileName;
                    startService(i);
                    if (sFileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * The name must not be null, because its length is read without a check. An empty name is
     * ignored. With no map loaded yet, the file is loaded at once. Example: loadedFile is "a.dat"
     * and switchCache("b.dat") is called. pendingFile becomes "b.dat" and "a.dat" is saved. When
     * the saver replies, the saver receiver loads "b.dat".
     */
    public final void switchCache(String sFileName) {
        if (sFileName.length() > 0) {
            if ((loadedFile == null) || (loadedFile.length() == 0)) {
                loadCache(sFileName);
            } else {
                if (!sFileName.equals(loadedFile)) {
                    // The current cache is saved first; the pending file is loaded once saving has finished.
                    pendingFile = sFileName;
                    saveCache(loadedFile);
                } else {
                    // Asking for the file already loaded drops any switch queued earlier, so
                    // nothing replaces the current map when an ongoing save ends.
                    pendingFile = "";
                }
            }
        }
    }
    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL intent sent to FileDownloader. Items
     * in QUEUED or any other status are left unchanged.
     */
    public final void cancelDownload(String sFromUri) {
        if (cache != null) {
            if ((sFromUri != null) && (sFromUri.length() > 0)) {
                CacheItem.Status stat = cache.getStatus(sFromUri);
                if (stat != CacheItem.Status.QUEUED) {
                    if (stat == CacheItem.Status.DOWNLOADING) {
                        // An explicit intent with the CANCEL action, addressed to FileDownloader
                        // through the application context. The URI extra tells the downloader
                        // which transfer to stop.
                        Intent cancelIntent = new Intent("com.mivorio.dev27966.app206587.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", sFromUri);
                        startService(cancelIntent);
                    }
                }
            }
        }
    }
    /**
     * Returns false for a null cache, an empty URI, no connectivity, or an item without a file.
     * Every other case returns true. The entry itself stays in the map; only its downloaded flag
     * and status are reset.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (ConnectivityChecks.isAvailable()) {
                    if (cache.hasFile(fromUri)) {
                        final String toPath = cache.getFilePath(fromUri);
                        if ((toPath != null) && (toPath.length() > 0)) {
                            final File file = new File(toPath);
                            // When the file exists it is removed asynchronously by FileDeleter,
                            // and true is returned before the deletion ends. The outcome is
                            // reported later from the callback as a DELETED or ERROR broadcast.
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean bSuccess) {
                                        if (bSuccess) {
                                            // On success the item is marked not downloaded and
                                            // given READY status. The URL stays in the map.
                                            cache.setDownloaded(fromUri, false);
                                            cache.setItemStatus(fromUri, CacheItem.Status.READY);
                                            Intent messageIntent = new Intent();
                                            messageIntent.setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.DELETED");
                                            messageIntent.addCategory("android.intent.category.DEFAULT");
                                            messageIntent.putExtra("com.mivorio.dev27966.app206587.extra.FROM_URI", fromUri);
                                            messageIntent.putExtra("com.mivorio.dev27966.app206587.extra.TO_PATH", toPath);
                                            sendBroadcast(messageIntent);
                                        } else {
                                            Intent messageIntent = new Intent();
                                            messageIntent.setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.ERROR");
                                            messageIntent.addCategory("android.intent.category.DEFAULT");
                                            // The error text comes from the unable_to_delete_file
                                            // string resource, formatted with the file path. The
                                            // URL is sent along under FILE.
                                            messageIntent.putExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, toPath));
                                            messageIntent.putExtra("com.mivorio.dev27966.app206587.extra.FILE", fromUri);
                                            sendBroadcast(messageIntent);
                                        }
                                    }
                                });
                                deleter.execute(new String[] { toPath });
                                return true;
                            } else {
                                // The file is already gone, so the item is reset right away and no
                                // broadcast is sent.
                                cache.setDownloaded(fromUri, false);
                                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                                return true;
                            }
                        }
                        // Reached when the recorded path is null or empty. It reports true without
                        // changing the item.
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Used for cancelled saves and cancelled loads alike. It carries only the file name, so
     * listeners cannot tell which of the two it was.
     */
    final void broadcastCancelled(String sFileName) {
        Intent messageIntent = new Intent();
        messageIntent
                .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory("android.intent.category.DEFAULT");
        messageIntent.putExtra(
                "com.mivorio.dev27966.app206587.extra.FILENAME",
                sFileName);
        sendBroadcast(messageIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new LocalBinder wrapping this service on every bind.
        return new LocalBinder<>(this);
    }
    @Override
    public void onCreate() {
        // Static setup runs first: the connectivity context and the audio subdirectory of the app
        // cache directory. After that, a null cache or the shared EMPTY instance is replaced by a
        // fresh map.
        ConnectivityChecks.setContext(this);
        AudioCacheMap.setCacheDirectory(new File(getCacheDir(), "audio"));
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // Bridges status changes in the map to STATUS_CHANGE broadcasts and to any listener set
        // through setListener. The loader receiver attaches the same bridge again whenever it
        // installs a new map.
        cache.setListener(new CacheLoader.Listener() {
            @Override
            public void onStatusChanged(String sUrl, CacheItem.Status stat) {
                broadcastStatusChange(sUrl, stat);
                if (listener != null) {
                    listener.onStatusChanged(sUrl, stat);
                }
            }
        });
        // Each receiver is created and registered only while its field is null. onDestroy sets the
        // fields back to null after unregistering them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app206587.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app206587.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app206587.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app206587.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app206587.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app206587.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app206587.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The in-flight state is reset when the receiver is registered, so a leftover name
                // cannot block the first save or load.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app206587.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app206587.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app206587.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }
    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save and before cache is set to null.
        // Their handlers use cache without a null check.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here means the duplicate-name guard in saveCache cannot skip the
            // final save below.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves the map under the last loaded name. saveCache ignores an empty loadedFile, so
        // nothing is written if no file was ever loaded.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every CacheLoader method returns its neutral default.
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sAction = intent.getAction();
        if (sAction.equals("com.mivorio.dev27966.app206587.AudioCache.action.START")) {
        } else if (sAction.equals("com.mivorio.dev27966.app206587.AudioCache.action.SAVE_CACHE")) {
            String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
            if ((sFileName == null) || (sFileName.length() == 0)) {
                sFileName = "com.mivorio.dev27966.app206587_cache.dat";
            }
            saveCache(sFileName);
        } else if (sAction.equals("com.mivorio.dev27966.app206587.AudioCache.action.LOAD_CACHE")) {
            String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
            if ((sFileName == null) || (sFileName.length() == 0)) {
                sFileName = "com.mivorio.dev27966.app206587_cache.dat";
            }
            loadCache(sFileName);
        } else if (sAction.equals("com.mivorio.dev27966.app206587.AudioCache.action.SET_ITEM")) {
        } else if (sAction.equals("com.mivorio.dev27966.app206587.AudioCache.action.DOWNLOAD")) {
            String sFromUri = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FROM_URI");
            // Both flags default to false when the extras are absent, so a bare DOWNLOAD intent
            // uses the cached file if it exists on disk.
            boolean bOverwrite = intent.getBooleanExtra("com.mivorio.dev27966.app206587.extra.OVERWRITE", false);
            boolean bAutoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
            download(sFromUri, bOverwrite, bAutoPlay);
        } else if (sAction.equals("com.mivorio.dev27966.app206587.AudioCache.action.DELETE")) {
            String sFromUri = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FROM_URI");
            deleteItem(sFromUri);
        }
        return Service.START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again, instead of onBind.
        return true;
    }
    /**
     * Turns FileDownloader broadcasts into cache status changes and AudioCache broadcasts. Events
     * whose URL is empty or not in the current map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String sUrl = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FROM_URI");
                if ((sUrl != null) && (sUrl.length() > 0)) {
                    if (cache.contains(sUrl)) {
                        String sPath = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.TO_PATH");
                        cache.setItemStatus(sUrl, CacheItem.Status.DOWNLOADING);
                        Intent messageIntent = new Intent();
                        messageIntent
                                .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.DOWNLOADING");
                        messageIntent.addCategory("android.intent.category.DEFAULT");
                        messageIntent.putExtra(
                                "com.mivorio.dev27966.app206587.extra.FROM_URI",
                                sUrl);
                        messageIntent.putExtra(
                                "com.mivorio.dev27966.app206587.extra.TO_PATH",
                                sPath);
                        sendBroadcast(messageIntent);
                    }
                }
            }
            // This starts a separate if chain from the DOWNLOADING check above. The actions are
            // distinct, so at most one branch runs for each broadcast.
            if ("com.mivorio.dev27966.app206587.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String sUrl = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FROM_URI");
                if ((sUrl != null) && (sUrl.length() > 0)) {
                    if (cache.contains(sUrl)) {
                        String sPath = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.TO_PATH");
                        // The downloaded flag is set before the status moves to DOWNLOADED. The
                        // AUTOPLAY value from the downloader broadcast is passed on unchanged.
                        cache.setDownloaded(sUrl, true);
                        cache.setItemStatus(sUrl, CacheItem.Status.DOWNLOADED);
                        boolean bAutoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app206587.extra.AUTOPLAY", false);
                        Intent messageIntent = new Intent();
                        messageIntent
                                .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.DOWNLOADED");
                        messageIntent.addCategory("android.intent.category.DEFAULT");
                        messageIntent.putExtra(
                                "com.mivorio.dev27966.app206587.extra.FROM_URI",
                                sUrl);
                        messageIntent.putExtra(
                                "com.mivorio.dev27966.app206587.extra.TO_PATH",
                                sPath);
                        messageIntent.putExtra(
                                "com.mivorio.dev27966.app206587.extra.AUTOPLAY",
                                bAutoPlay);
                        sendBroadcast(messageIntent);
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String sUrl = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FROM_URI");
                if ((sUrl != null) && (sUrl.length() > 0)) {
                    if (cache.contains(sUrl)) {
                        // A cancelled download only changes the item status here. No AudioCache
                        // broadcast is sent beyond what the map listener reports.
                        cache.setItemStatus(sUrl, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String sUrl = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FROM_URI");
                if ((sUrl != null) && (sUrl.length() > 0)) {
                    if (cache.contains(sUrl)) {
                        cache.setItemStatus(sUrl, CacheItem.Status.ERROR);
                        // A non-empty downloader message is forwarded in the error broadcast,
                        // with the failing URL; otherwise the generic error broadcast is sent.
                        String sMessage = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE");
                        if ((sMessage != null) && (sMessage.length() > 0)) {
                            Intent messageIntent = new Intent();
                            messageIntent
                                    .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.ERROR");
                            messageIntent.addCategory("android.intent.category.DEFAULT");
                            messageIntent.putExtra(
                                    "com.mivorio.dev27966.app206587.extra.ERROR_MESSAGE",
                                    sMessage);
                            messageIntent.putExtra("com.mivorio.dev27966.app206587.extra.FILE", sUrl);
                            sendBroadcast(messageIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles only replies whose FILENAME equals savingFile. All three outcomes clear the save
     * state and then load any pendingFile, so a queued switch goes ahead even when the save was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
                if ((sFileName != null) && (sFileName.equals(savingFile))) {
                    Intent messageIntent = new Intent();
                    messageIntent
                            .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.SAVED");
                    messageIntent.addCategory("android.intent.category.DEFAULT");
                    messageIntent.putExtra(
                            "com.mivorio.dev27966.app206587.extra.FILENAME",
                            sFileName);
                    sendBroadcast(messageIntent);
                    // The save state is cleared before loadCache runs, so a later save of the same
                    // name is not rejected as a duplicate.
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
                if ((sFileName != null) && (sFileName.equals(savingFile))) {
                    broadcastCancelled(sFileName);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app206587.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
                if ((sFileName != null) && (sFileName.equals(savingFile))) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * On LOADED, the whole map is replaced by the one parceled in the reply, and loadedFile takes
     * its name. On CANCELLED or ERROR, the previous map and loadedFile are kept.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206587.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
                if ((sFileName != null) && (sFileName.equals(loadingFile))) {
                    // Recording the name lets a later switchCache or onDestroy save the map back
                    // to this same file.
                    loadedFile = sFileName;
                    cache = (AudioCacheMap) intent
                            .getParcelableExtra("com.mivorio.dev27966.app206587.extra.AUDIO_CACHE");
                    if (sFileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The new map object has no listener yet, so the bridge is attached again.
                    // Without it, status changes from the loaded map would not be broadcast or
                    // passed to the listener.
                    cache.setListener(new CacheLoader.Listener() {
                        @Override
                        public void onStatusChanged(String sUrl,
                                      CacheItem.Status stat) {
                            broadcastStatusChange(
                                    sUrl, stat);
                            if (listener != null) {
                                listener.onStatusChanged(sUrl,
                                        stat);
                            }
                        }
                    });
                    Intent messageIntent = new Intent();
                    messageIntent
                            .setAction("com.mivorio.dev27966.app206587.AudioCache.broadcast.LOADED");
                    messageIntent.addCategory("android.intent.category.DEFAULT");
                    messageIntent.putExtra(
                            "com.mivorio.dev27966.app206587.extra.FILENAME",
                            sFileName);
                    sendBroadcast(messageIntent);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app206587.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
                if ((sFileName != null) && (sFileName.equals(loadingFile))) {
                    broadcastCancelled(sFileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app206587.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev27966.app206587.extra.FILENAME");
                if ((sFileName != null) && (sFileName.equals(loadingFile))) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs the service.
     */
    public AudioCacheService() {
        handler = new Handler();
    }
}
