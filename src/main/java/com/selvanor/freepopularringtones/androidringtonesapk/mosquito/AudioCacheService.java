/*
 * Keeps an in-memory map of audio cache items keyed by source URI, serves it to bound clients
 * through the AudioCacheStore interface, and hands downloading, deleting, saving and loading to
 * other components. Replies arrive as app-local broadcasts handled by three inner receivers, which
 * update the map and re-broadcast under this service's own action names. Saves and loads are
 * tracked by file name, and a reply is accepted only if its name matches the one in flight.
 * queueCacheFile switches cache files by saving the current one first; the saver receiver then
 * loads the queued name once that save ends, whatever the outcome. Status changes in the map go
 * out both as STATUS_CHANGE broadcasts and to an optional listener set by the bound client.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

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
 * Each AudioCacheStore method below forwards to mCache. When mCache is null, as it is after
 * onDestroy, it returns a neutral value instead: an empty item, false, NONE or an empty string.
 */
public class AudioCacheService extends Service implements AudioCacheStore {


    /**
     * onStartCommand matches incoming actions exactly against this prefix plus START, SAVE_CACHE,
     * LOAD_CACHE, SET_ITEM, DOWNLOAD or DELETE.
     */
    private static final String ACTION_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.";
    private static final String BROADCAST_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.";
    /**
     * These prefixes are matched exactly against the actions of incoming broadcasts, so any change
     * must also be made where those broadcasts are sent.
     */
    private static final String DOWNLOADER_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.FileDownloader.";
    private static final String SAVER_BROADCAST_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCacheSaver.broadcast.";
    private static final String LOADER_BROADCAST_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCacheLoader.broadcast.";

    /**
     * Used when a SAVE_CACHE or LOAD_CACHE intent has no file name or an empty one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito_cache.dat";


    /**
     * Actions this service broadcasts to its clients after handling a request or a reply from a
     * worker.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";

    private static final String DOWNLOADER_ACTION_CANCEL = DOWNLOADER_PREFIX + "action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = DOWNLOADER_PREFIX + "broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = DOWNLOADER_PREFIX + "broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = DOWNLOADER_PREFIX + "broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = DOWNLOADER_PREFIX + "broadcast.ERROR";

    private static final String SAVER_BROADCAST_SAVED = SAVER_BROADCAST_PREFIX + "SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = SAVER_BROADCAST_PREFIX + "CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = SAVER_BROADCAST_PREFIX + "ERROR";

    private static final String LOADER_BROADCAST_LOADED = LOADER_BROADCAST_PREFIX + "LOADED";
    private static final String LOADER_BROADCAST_CANCELLED = LOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = LOADER_BROADCAST_PREFIX + "ERROR";

    /**
     * The same extra keys are read from incoming intents and written to outgoing ones, so both
     * sides must use identical strings.
     */
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE = EXTRA_PREFIX + "AUDIO_CACHE";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    /**
     * Set by setListener. It is called after each STATUS_CHANGE broadcast, from whichever listener
     * is attached to the current map.
     */
    private AudioCacheStore.CacheListener mListener;


    /**
     * Name of the file the current map was loaded from. It stays empty until a load succeeds, and
     * saveCache ignores an empty name, so onDestroy saves nothing before the first load.
     */
    private String mCacheFileName = "";
    // Cache file to load once the current save has finished.
    private String mPendingFileName = "";
    /**
     * Replaced as a whole when a load completes, and set to null in onDestroy.
     */
    private AudioCacheStore mCache = new AudioCacheMap();
    private final Handler mHandler = new Handler();
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;
    /**
     * mSavingFileName is what saveCache and the saver receiver compare. mSaving is true exactly
     * when it holds a name.
     */
    private boolean mSaving;
    private String mSavingFileName;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    /**
     * Works like the save pair above, but for loads: loadCache sets it and the loader receiver
     * compares against it.
     */
    private boolean mLoading;
    private String mLoadingFileName;


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service, so they can call its AudioCacheStore
        // methods directly.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        // Ensures a usable map exists before its listener is attached. Null and the shared EMPTY
        // instance are both replaced by a new map.
        if (mCache == null || mCache == AudioCacheMap.EMPTY) {
            mCache = new AudioCacheMap();
        }

        // A listener belongs to one map object, so the same forwarding listener is attached again
        // to any map that replaces this one after a load.
        mCache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String source, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatus(source, status);
                if (mListener != null) {
                    mListener.onStatusChanged(source, status);
                }
            }
        });


        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null.
        if (mDownloaderReceiver == null) {
            IntentFilter intentFilterActions = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilterActions.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilterActions.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilterActions.addAction(DOWNLOADER_BROADCAST_ERROR);
            // An intent filter matches only if it lists every category the intent carries. All of
            // these broadcasts carry CATEGORY_DEFAULT, so the filter must list it too.
            intentFilterActions.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                registerAppReceiver(mDownloaderReceiver, intentFilterActions);
            }
        }


        if (mSaverReceiver == null) {
            IntentFilter intentFilterActions = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilterActions.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilterActions.addAction(SAVER_BROADCAST_ERROR);
            intentFilterActions.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null) {
                registerAppReceiver(mSaverReceiver, intentFilterActions);
                // Resets save tracking, so the saver receiver accepts no reply until saveCache
                // sets a name.
                mSaving = false;
                mSavingFileName = "";
            }
        }


        if (mLoaderReceiver == null) {
            IntentFilter intentFilterActions = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilterActions.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilterActions.addAction(LOADER_BROADCAST_ERROR);
            intentFilterActions.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null) {
                registerAppReceiver(mLoaderReceiver, intentFilterActions);
                mLoading = false;
                mLoadingFileName = "";
            }
        }
    }


    /**
     * On API 33 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * from other apps do not reach it. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * Accepts a saver reply only when its file name equals mSavingFileName. For example, while
     * "b.dat" is being saved, a reply for "a.dat" is dropped. Each accepted reply clears the save
     * state and then starts any pending load, so a queued switch goes ahead after success, cancel
     * or error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(_action)) {
                String _fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (_fileName == null || !_fileName.equals(mSavingFileName)) {

                } else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, _fileName);
                    sendBroadcast(broadcastIntent);
                    // Save state is cleared before the pending load starts, so the next saveCache
                    // call is not blocked by the finished one.
                    mSaving = false;
                    mSavingFileName = "";

                    // The pending name is cleared even when loadCache skips it, for example
                    // because the same file is already loading.
                    if (mPendingFileName != null && mPendingFileName.length() > 0) {
                        loadCache(mPendingFileName);
                        mPendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(_action)) {
                String _fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (_fileName == null || !_fileName.equals(mSavingFileName)) {

                } else {

                    // Uses the same CANCELLED broadcast as a cancelled load, with the file name as
                    // its only extra.
                    broadcastCancelled(_fileName);
                    mSaving = false;
                    mSavingFileName = "";

                    if (mPendingFileName != null && mPendingFileName.length() > 0) {
                        loadCache(mPendingFileName);
                        mPendingFileName = "";
                    }

                }
            } else if (SAVER_BROADCAST_ERROR.equals(_action)) {
                String _fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (_fileName == null || !_fileName.equals(mSavingFileName)) {

                } else {

                    // Sends the generic error, which carries neither this file name nor a message.
                    broadcastError();
                    mSaving = false;
                    mSavingFileName = "";

                    if (mPendingFileName != null && mPendingFileName.length() > 0) {
                        loadCache(mPendingFileName);
                        mPendingFileName = "";
                    }

                }
            }
        }
    }


    /**
     * Accepts a loader reply only when its file name equals mLoadingFileName. Only LOADED changes
     * the map. On cancel or error the current map and mCacheFileName stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(_action)) {
                String _fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (_fileName == null || !_fileName.equals(mLoadingFileName)) {

                } else {

                    // mCacheFileName changes only on a successful load, so later saves, from
                    // onDestroy or queueCacheFile, write back to this file.
                    mCacheFileName = _fileName;
                    // The loaded map replaces the old one entirely, and the old items and statuses
                    // are dropped. The cast requires the extra to hold an AudioCacheMap.
                    mCache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (_fileName.equals(mPendingFileName)) {
                        mPendingFileName = "";
                    }

                    // The new map needs its own forwarding listener, or its status changes would
                    // reach neither the broadcasts nor mListener.
                    mCache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String source, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(source, status);
                            if (mListener != null) {
                                mListener.onStatusChanged(source, status);
                            }
                        }
                    });

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, _fileName);
                    sendBroadcast(broadcastIntent);
                    // Load tracking is cleared only after LOADED has been sent.
                    mLoading = false;
                    mLoadingFileName = "";
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(_action)) {
                String _fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (_fileName == null || !_fileName.equals(mLoadingFileName)) {

                } else {

                    broadcastCancelled(_fileName);
                    mLoading = false;
                    mLoadingFileName = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(_action)) {
                String _fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (_fileName == null || !_fileName.equals(mLoadingFileName)) {

                } else {

                    broadcastError();
                    mLoading = false;
                    mLoadingFileName = "";
                }
            }
        }
    }


    /**
     * Each downloader event is ignored unless its URI is non-empty and already in the map.
     * DOWNLOADING and DOWNLOADED update the item and are re-broadcast with the source and
     * destination path. CANCELLED only sets the status. ERROR sets the status and then broadcasts
     * an error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(_action)) {
                String _fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (_fromURI == null || _fromURI.length() <= 0) {

                } else if (!mCache.hasItem(_fromURI)) {

                } else {

                    String _toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Status changes go through the map, so its listener also reports them as
                    // STATUS_CHANGE broadcasts.
                    mCache.setStatus(_fromURI, CacheItem.Status.DOWNLOADING);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, _fromURI);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, _toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(_action)) {
                String _fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (_fromURI == null || _fromURI.length() <= 0) {

                } else if (!mCache.hasItem(_fromURI)) {

                } else {

                    String _toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is marked available before its status becomes DOWNLOADED.
                    mCache.setAvailable(_fromURI, true);
                    mCache.setStatus(_fromURI, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag is passed through from the downloader's broadcast to
                    // clients and defaults to false.
                    boolean _autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, _fromURI);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, _toPath);
                    broadcastIntent.putExtra(EXTRA_AUTOPLAY, _autoPlay);
                    sendBroadcast(broadcastIntent);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(_action)) {
                String _fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (_fromURI == null || _fromURI.length() <= 0) {

                } else if (!mCache.hasItem(_fromURI)) {

                } else {

                    // Besides the status change that the map's listener reports, no broadcast of
                    // its own is sent.
                    mCache.setStatus(_fromURI, CacheItem.Status.CANCELLED);
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(_action)) {
                String _fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (_fromURI == null || _fromURI.length() <= 0) {

                } else if (!mCache.hasItem(_fromURI)) {

                } else {

                    mCache.setStatus(_fromURI, CacheItem.Status.ERROR);
                    String _errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // The downloader's message is forwarded, but the source URI is not added to
                    // this broadcast.
                    if (_errorMessage != null && _errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // With no message, the generic error is sent instead.
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, _errorMessage);
                        sendBroadcast(broadcastIntent);

                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Receivers are unregistered first, so no saver reply for the save started below is handled by
     * this instance. The save must run before mCache is set to null, because saveCache does
     * nothing without a map.
     */
    @Override
    public void onDestroy() {
        if (mDownloaderReceiver != null) {
            unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }

        if (mSaverReceiver != null) {
            unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSaving = false;
            mSavingFileName = "";
        }

        if (mLoaderReceiver != null) {
            unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoading = false;
            mLoadingFileName = "";
        }

        // If nothing was ever loaded, mCacheFileName is empty and this call does nothing.
        saveCache(mCacheFileName);

        if (mCache != null) {
            mCache.setListener(null);
        }

        mCache = null;
    }


    /**
     * Dispatches on the intent's action. Each branch reads its own extras and calls the matching
     * method of this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String _action = intent.getAction();
        if (_action.equals(ACTION_PREFIX + "START")) {
        } else if (_action.equals(ACTION_PREFIX + "SAVE_CACHE")) {
            String _fileName = intent.getStringExtra(EXTRA_FILENAME);
            // For example, LOAD_CACHE without a FILENAME extra loads DEFAULT_CACHE_FILENAME.
            if (_fileName == null || _fileName.length() == 0) {
                _fileName = DEFAULT_CACHE_FILENAME;
            }

            saveCache(_fileName);
        } else if (_action.equals(ACTION_PREFIX + "LOAD_CACHE")) {
            String _fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (_fileName == null || _fileName.length() == 0) {
                _fileName = DEFAULT_CACHE_FILENAME;
            }

            loadCache(_fileName);
        } else if (_action.equals(ACTION_PREFIX + "SET_ITEM")) {
        } else if (_action.equals(ACTION_PREFIX + "DOWNLOAD")) {
            String _fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extras are absent.
            boolean _overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean _autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(_fromURI, _overWrite, _autoPlay);
        } else if (_action.equals(ACTION_PREFIX + "DELETE")) {
            String _fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(_fromURI);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }


    @Override
    public final CacheItem getItem(String source) {
        return (mCache != null ? mCache.getItem(source) : CacheItem.empty());
    }


    @Override
    public final boolean hasItem(String source) {
        return (mCache != null ? mCache.hasItem(source) : false);
    }


    @Override
    public final boolean isCached(String source) {
        return (mCache != null ? mCache.isCached(source) : false);
    }


    @Override
    public final CacheItem.Status getStatus(String source) {
        return (mCache != null ? mCache.getStatus(source) : CacheItem.Status.NONE);
    }


    @Override
    public final void setStatus(String source, CacheItem.Status status) {
        if (mCache != null) {
            mCache.setStatus(source, status);
        }
    }


    @Override
    public final void setAvailable(String source, boolean available) {
        if (mCache != null) {
            mCache.setAvailable(source, available);
        }
    }


    @Override
    public final void setProgress(String source, int progress) {
        if (mCache != null) {
            mCache.setProgress(source, progress);
        }
    }


    @Override
    public final String getPath(String source) {
        return (mCache != null ? mCache.getPath(source) : "");
    }


    @Override
    public final void setPath(String source, String path) {
        if (mCache != null) {
            mCache.setPath(source, path);
        }
    }


    @Override
    public final String getFileName(String source) {
        return (mCache != null ? mCache.getFileName(source) : "");
    }


    @Override
    public final String createPath(String source) {
        // Only computes a path. download stores it with setPath.
        return (mCache != null ? mCache.createPath(source) : "");
    }


    @Override
    public final String getCacheDirPath() {
        return (mCache != null ? mCache.getCacheDirPath() : "");
    }


    /**
     * Returns true when the file is already cached on disk, which sends ALREADY_IN_CACHE, or when
     * the download is handed to FileDownloader. Returns false when there is no map, the source is
     * null or empty, or storage is unavailable. Status moves to QUEUED here. DOWNLOADING and later
     * states come from the downloader's broadcasts.
     */
    public final boolean download(String source, boolean overWrite, boolean autoPlay) {
        if (mCache == null || source == null || source.length() <= 0) {
            return false;
        }

        // The cached copy is reused only when overWrite is false and the map says the item is
        // cached. If the recorded file no longer exists, the code falls through to a new download.
        if (overWrite || !mCache.isCached(source)) {

        } else {
            String _toPath = mCache.getPath(source);
            File _toFile = new File(_toPath);

            if (!_toFile.exists()) {

            } else {
                // The item is set to READY, and clients receive the existing path along with the
                // caller's autoplay flag.
                mCache.setStatus(source, CacheItem.Status.READY);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, source);
                broadcastIntent.putExtra(EXTRA_TO_PATH, _toPath);
                broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }

        // When storage is not available, nothing is queued and the item's status stays unchanged.
        if (!CachePolicy.isStorageAvailable()) {
            return false;
        }
        mCache.setStatus(source, CacheItem.Status.QUEUED);


        File _cacheDir = new File(mCache.getCacheDirPath());
        // Creates the cache directory, including any missing parents, before the destination path
        // is assigned.
        _cacheDir.mkdirs();
        // A newly created path replaces the stored one, and that path is sent to the downloader.
        String _destPath = mCache.createPath(source);
        mCache.setPath(source, _destPath);


        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, source);
        downloadIntent.putExtra(EXTRA_TO_PATH, mCache.getPath(source));
        // The downloader is asked for audio and told to reject text/html, which is the only entry
        // in the list.
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableTypes);
        startService(downloadIntent);

        return true;
    }


    /**
     * A cancel is sent to FileDownloader only for an item in DOWNLOADING. Other statuses, QUEUED
     * included, send nothing. The status becomes CANCELLED only when the downloader's CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String source) {
        if (mCache == null || source == null || source.length() <= 0) {

        } else {
            CacheItem.Status _status = mCache.getStatus(source);
            if (_status == CacheItem.Status.QUEUED) {

            } else if (_status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                cancelIntent.putExtra(EXTRA_FROM_URI, source);
                startService(cancelIntent);
            }
        }
    }


    /**
     * Returns false when any precondition fails. Otherwise it returns true before deletion
     * finishes, and the outcome arrives through the callback. An empty path returns true with no
     * change. A missing file just marks the item unavailable and READY, without a DELETED
     * broadcast.
     */
    public final boolean deleteCachedFile(String source) {
        if (mCache == null || source == null || source.length() <= 0
                || !CachePolicy.isStorageAvailable() || !mCache.isCached(source)) {
            return false;
        }

        final String _path = mCache.getPath(source);

        if (_path == null || _path.length() <= 0) {
            return true;
        }

        File _file = new File(_path);

        if (!_file.exists()) {
            mCache.setAvailable(source, false);
            mCache.setStatus(source, CacheItem.Status.READY);
            return true;
        }

        // On success the item is marked unavailable and READY, and DELETED is sent with the source
        // and path. On failure the error carries a formatted message, and EXTRA_FILE holds the
        // source URI instead of the empty string used by broadcastError.
        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    mCache.setAvailable(source, false);
                    mCache.setStatus(source, CacheItem.Status.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DELETED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, source);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, _path);
                    sendBroadcast(broadcastIntent);
                } else {
                    String _errorMessage = getString(R.string.unable_to_delete_file, _path);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ERROR);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, _errorMessage);
                    broadcastIntent.putExtra(EXTRA_FILE, source);
                    sendBroadcast(broadcastIntent);
                }
            }
        });

        fileDeleter.execute(_path);

        return true;
    }


    @Override
    public final void setProgressStatus(String source, int progress, CacheItem.Status status) {
        if (mCache != null) {
            mCache.setProgressStatus(source, progress, status);
        }
    }


    /**
     * Only one listener is held. A new call replaces the previous one, and null removes it.
     */
    @Override
    public final void setListener(AudioCacheStore.CacheListener listener) {
        mListener = listener;
    }


    /**
     * Generic error: EXTRA_FILE is empty and no message is attached.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }


    /**
     * The status travels as its enum name, so DOWNLOADED arrives as the string "DOWNLOADED".
     * fileName receives the source URI passed to the map's listener.
     */
    final void broadcastStatus(String fileName, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Shared by cancelled saves and cancelled loads, which differ only in the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Skips when the name is empty, there is no map, or a save of the same name is in flight. A
     * different name replaces the tracked one. For example, after saving "a" and then "b", a SAVED
     * reply for "a" is ignored and no BROADCAST_SAVED is sent for it.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || mCache == null
                || fileName.equals(mSavingFileName)) {

        } else {

            Intent _saverIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires mCache to be an AudioCacheMap. That holds for the map created in
            // this service and for the one the loader receiver installs.
            _saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) mCache);
            _saverIntent.putExtra(EXTRA_FILENAME, fileName);
            // Tracking is set before the saver starts, so the reply is matched against this name.
            mSaving = true;
            mSavingFileName = fileName;
            startService(_saverIntent);
        }
    }


    /**
     * Skips when the name is empty, there is no map, or the same name is already loading. It does
     * not check whether a save is in flight; queueCacheFile orders the two through
     * mPendingFileName.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || mCache == null
                || fileName.equals(mLoadingFileName)) {

        } else {

            Intent _loaderIntent = new Intent(this, AudioCacheLoader.class);
            _loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            mLoading = true;
            mLoadingFileName = fileName;
            startService(_loaderIntent);

            // Clearing the pending name here stops a later save reply from loading the same file a
            // second time.
            if (fileName.equals(mPendingFileName)) {
                mPendingFileName = "";
            }
        }
    }


    // Switches to another cache file: the current one is saved first, the new one is loaded when saving ends.
    public final void queueCacheFile(String fileName) {
        // An empty name changes nothing.
        if (fileName.length() <= 0) {

        } else {
            // Nothing has been loaded, so there is nothing to save first, and the file is loaded
            // right away.
            if (mCacheFileName == null || mCacheFileName.length() == 0) {
                loadCache(fileName);
            } else {
                // For example, with "a.dat" current, queueCacheFile("b.dat") records "b.dat" as
                // pending and saves "a.dat". The saver reply for "a.dat" then starts loading
                // "b.dat".
                if (!fileName.equals(mCacheFileName)) {
                    mPendingFileName = fileName;
                    saveCache(mCacheFileName);
                } else {
                    // Queuing the current file again cancels any pending switch, and nothing is
                    // reloaded.
                    mPendingFileName = "";
                }
            }
        }
    }
}
