/*
 * Keeps the in-memory map of audio cache items for the selected cache file, starts downloads,
 * loads and saves of that map through separate services, and reports each outcome as an in-process
 * local broadcast. Requests come either as AudioCacheApi calls on the bound instance or as
 * onStartCommand actions. Downloads go to FileDownloader, loads to AudioCacheLoader, saves to
 * AudioCacheSaver, and copies into a non-current cache file to AudioCacheUpdater; four inner
 * receivers take their result broadcasts, update item state in cache, and end the foreground
 * notification when activeDownloads falls to zero. Maps reach the loader and saver through the
 * static cacheMaps registry keyed by file name, so a map is registered before its save starts.
 * lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.prisalix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument given to every AudioCacheMap this class constructs: in the field initializer,
     * in onCreate and in switchToFile through getMaxCacheSize.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * Name of the cache file whose map is held in cache; empty means none is selected yet, and
     * selectFile then adopts the map in use instead of saving it. download and cancelDownload
     * stamp this name into their intents, and FileDownloaderReceiver compares the stamp with it to
     * compute forCurrent.
     */
    private String currentFileName = "";
    /**
     * File a non-merge load was started for. startLoading skips a second request for the same name
     * while it is set, and the loader receiver clears it on LOADED for the current file, on
     * CANCELLED and on a non-merge FILE_NOT_FOUND or ERROR for that name. It is null until
     * onCreate sets it to the empty string.
     */
    private String loadingFileName;
    /**
     * File whose save is in flight. Only one name is tracked: a save for another name replaces it,
     * and saver results carrying the earlier name are then ignored by AudioCacheSaverReceiver.
     */
    private String savingFileName;
    /**
     * A load to run once the current save ends; each AudioCacheSaverReceiver outcome starts it
     * through startLoading and empties it, and startLoading or a LOADED result for the same name
     * also empties it.
     */
    private String pendingFileName = "";
    /**
     * lastSaveTime takes savingStartTime rather than the arrival time of SAVED, so a change made
     * while a save runs still counts as unsaved. Example: save starts at 1000, a status change at
     * 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so
     * hasUnsavedChanges stays true and the next saveIfChanged saves again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long savingStartTime;

    /**
     * Number of foreground holds: showForegroundNotification adds one per download call, and each
     * terminal download or updater result for a pending or current item removes one. It is clamped
     * at zero, and reaching zero triggers saveIfChanged (except in download itself) and
     * stopForeground(true).
     */
    private int activeDownloads;

    // Mapas de caché en memoria, por nombre de archivo
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to each map this service adopts; turns a delete that the map performs into a
     * DELETED broadcast on success or an ERROR broadcast with the unable_to_delete_file text and
     * the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);

            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the object is constructed; onCreate replaces it only when it is null or the EMPTY
     * map, and onDestroy sets it to null, after which every API method falls back to its default
     * value.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true and so lets
     * the next saveIfChanged persist the map; it then broadcasts STATUS_CHANGE and forwards the
     * change to externalStatusListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            // Notify listeners
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * URIs whose download was started here or reported DOWNLOADING. Every removal sets the field
     * back to null once the set is empty, so null stands for no pending downloads and each reader
     * checks for it.
     */
    private Set<String> pendingDownloads;

    /**
     * All broadcasts sent and received by this service go through this manager, so they stay
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and shared, so each build starts from whatever
     * content text and progress the previous caller left on it.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalStatusListener;

    /**
     * The channel must exist on Android O and later before a notification on "audio_cache" is
     * posted; it uses low importance, is hidden on the lock screen, and shows no badge, light or
     * vibration. Each receiver below is registered only when its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // audio downloader notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Reattaching statusListener below is what makes item changes mark the map as unsaved.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusListener;

        // Receivers are registered with LocalBroadcastManager, so only in-process broadcasts from
        // the helper services reach them; the filters also carry CATEGORY_DEFAULT, which the
        // result intents of these services add.
        if (downloaderReceiver == null) {
            // Set up the downloader receiver
            IntentFilter filter = new IntentFilter("com.prisalix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prisalix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prisalix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prisalix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prisalix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Set up the saver receiver
            IntentFilter filter = new IntentFilter("com.prisalix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prisalix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prisalix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from the empty string lets the saver receiver's equals comparison run
                // on a non-null field.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up the loader receiver
            IntentFilter filter = new IntentFilter("com.prisalix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prisalix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prisalix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prisalix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Set up the updater receiver
            IntentFilter filter = new IntentFilter("com.prisalix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prisalix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prisalix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so results arriving later, including the result of the save
     * queued below, are not handled by this instance. Detaching the listeners matters because the
     * map can stay reachable in the static registry and would otherwise keep calling into a
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map in cacheMaps, so the saver can still find it after cache
        // is set to null below.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A new ServiceBinder wrapping this instance is returned for each bind. Returning true from
     * onUnbind asks Android to call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start-command actions; START and any unknown action only keep the service
     * started. START_NOT_STICKY means Android does not recreate the service after killing it. The
     * intent and its action are read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.prisalix.AudioCache.action.START")) {

            if (action.equals("com.prisalix.AudioCache.action.SAVE_CACHE")) {
                // Autosave current cache
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                // An absent or empty FILENAME falls back to currentFileName; when both are empty,
                // startSaving ignores the request.
                if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED true the save runs only when hasUnsavedChanges is true;
                // without the extra it always runs.
                if (!intent.getBooleanExtra("com.prisalix.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(fileName);
                }

            } else if (action.equals("com.prisalix.AudioCache.action.LOAD_CACHE")) {
                // Autoload previous cache
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                // Loading does not change currentFileName; the LOADED handler applies a non-merge
                // result only when the loaded name equals currentFileName.
                startLoading(fileName);

            } else if (action.equals("com.prisalix.AudioCache.action.SET_ITEM")) {
                // Not handled

            } else if (action.equals("com.prisalix.AudioCache.action.DOWNLOAD")) {
                // Download a file
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.prisalix.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.prisalix.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.prisalix.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);

            } else if (action.equals("com.prisalix.AudioCache.action.DELETE")) {
                // Delete a file
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call adds one hold; startForeground with the same notification id replaces the single
     * download notification, so several downloads share it.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder targets the "audio_cache" channel created in onCreate and is ongoing with a
     * download icon, so it cannot be swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    static int getMaxCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry and a non-null map replaces
     * any earlier one, so each name maps to at most one AudioCacheMap.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache == null) {
                    cacheMaps.remove(name);
                } else {
                    cacheMaps.put(name, cache);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Reads a persistent "notfound_" flag from the private "AudioCacheService" preferences;
     * mergeFile uses it to skip cache files that were already merged or were reported missing.
     * Null or empty ids always give false.
     */
    private static boolean isMarkedNotFound(Context context, String id) {
        boolean answer = false;
        if (id != null && id.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                answer = preferences.getBoolean("notfound_" + id, false);
            }
        }
        return answer;
    }

    /**
     * The flag is written with apply, so the write finishes in the background, and it is never
     * cleared in this class.
     */
    private static void markNotFound(Context context, String id) {
        if (id != null && id.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + id, true);
                    editor.apply();
                }
            }
        }
    }

    // Receiver del updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads stamped with a cache file other than the current one. SAVED fires the autoplay
         * intent if asked and always broadcasts DOWNLOADED; CANCELLED and ERROR only release the
         * foreground hold and send no broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.prisalix.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.prisalix.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prisalix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only skips playback; the rest of the
                                // result is still handled.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // play intent canceled.
                            }
                        }
                    }
                    // The hold is released only when the URI is still pending. Example: when
                    // FileDownloaderReceiver already matched this URI through cache.hasEntry, it
                    // removed it from pendingDownloads and released the hold, so here isPending is
                    // false and only the DOWNLOADED broadcast is sent.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // When the last download ends, unsaved map changes are queued for
                            // saving before the foreground notification is removed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.prisalix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.prisalix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receiver de la carga de disco en memoria
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results, in one of two modes chosen by the MERGE_AND_DELETE
         * extra that mergeFile sets: a merge load folds another cache file into the current map
         * and deletes it, and a normal load finishes a switch started by switchToFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean combine = intent.getBooleanExtra("com.prisalix.extra.MERGE_AND_DELETE", false);
                    if (combine) {
                        boolean found = false;
                        // A merge is skipped when the file is the current one or when nothing is
                        // registered under its name; then found stays false and no LOADED
                        // broadcast is sent.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = findCache(fileName);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // Combinar los items
                                if (map != cache && cache != null) {
                                    // The registered map is combined with the map in use and then
                                    // becomes the current map, registered under currentFileName so
                                    // later saves and lookups use it.
                                    map.merge(cache);
                                }
                                // Cambiar el mapa
                                cache = map;
                                // Push the merged map to cache
                                registerCache(currentFileName, cache);
                                // Eliminar el archivo luego de cargar su contenido
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; whatever happens on disk, the
                                    // name is marked not found and removed from the registry
                                    // below, so mergeFile never loads it again.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }

                                    }).execute(path);
                                }
                                // No volver a intentar cargar esta lista.
                                markNotFound(AudioCacheService.this, fileName);
                                // Ya no lo vamos a usar más porque se incorporó al caché.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                found = true;
                            }
                        }
                        if (found) {
                            // Stamping lastChangeTime makes the merged contents count as unsaved,
                            // so the next saveIfChanged writes them into the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else {
                        // Results for a file that is no longer current are ignored. switchToFile
                        // with combine true takes the map now registered under the name and, if it
                        // is a different object from cache, combines the two and adopts it.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Done loading
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.prisalix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancel loading
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                // Only a cancellation for the file being loaded is reported; others are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.prisalix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                boolean combine = intent.getBooleanExtra("com.prisalix.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only marked so mergeFile does not retry it; a missing
                // file for a normal load is reported as a generic ERROR broadcast.
                if (combine) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.prisalix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // tirar error
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                boolean combine = intent.getBooleanExtra("com.prisalix.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only a failed normal load for the
                // file being loaded is reported.
                if (!combine) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results for the file in savingFileName. Every outcome clears
         * savingFileName and starts any load in pendingFileName, but only SAVED moves lastSaveTime
         * forward, so after CANCELLED or ERROR the changes still count as unsaved and the next
         * saveIfChanged retries.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // Si había una carga pendiente, la iniciamos
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // load pending
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.prisalix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancel saving
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Si había una carga pendiente, la iniciamos
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // load pending
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.prisalix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // tirar error
                String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Si había una carga pendiente, la iniciamos
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // load pending
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * forCurrent is true when the download was stamped with the current cache file name. A
         * result is applied to the map when forCurrent is true or the current map has an entry for
         * the URI, so a download started for another file can still update a map that shares the
         * URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // This test stands apart from the else-if chain below; an action matches at most one
            // branch, so only one runs. Adding the URI to pendingDownloads here means a later
            // result for it will release one foreground hold.
            if ("com.prisalix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.prisalix.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.prisalix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // tell the service the file is ready
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.prisalix.extra.TO_PATH");

                        // The item is marked as stored before its state becomes DOWNLOADED, so a
                        // listener reacting to the state change sees it as stored.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.prisalix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prisalix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // play intent canceled.
                                }
                            }
                        }

                        // Worked out before the URI is removed below, since removing it first
                        // would make isPending return false and the hold would never be released.
                        boolean releaseForeground = forCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Sent in every case this block is entered, whether or not a hold was
                        // released.
                        broadcastDownloaded(fromUri, toPath);

                        if (releaseForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Para saber si tenemos un cache de ésta canción
                    // tenemos siempre el nombre del archivo en audioCacheFileName
                    // y además podemos invocar al AudioCacheUpdater para
                    // que copie el archivo al cache.
                    if (!forCurrent) {
                        String path = intent.getStringExtra("com.prisalix.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            // Invocar el servicio
                            Intent service = new Intent("com.prisalix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // copy the extras of the received intent
                            if (intent != null) {
                                // Extras from the result are copied first, so the explicit puts
                                // below replace any values of the same key.
                                service.putExtras(intent.getExtras());
                            }
                            // Marcar el keys que lo cargó originalmente. De este modo el updater sabe
                            // en que clave original cargar el archivo.
                            service.putExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            // Pasarle la clave por las dudas.
                            service.putExtra("com.prisalix.extra.KEY", fromUri);
                            // y el path del archivo
                            service.putExtra("com.prisalix.extra.PATH", path);
                            // Listo
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }

            } else if ("com.prisalix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrent || cache.hasEntry(fromUri)) {
                        // Missing extras default to 0. Both values are cast to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("com.prisalix.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.prisalix.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.prisalix.extra.TO_PATH");
                        // The notification text is the last path segment. Example:
                        // "/data/audio/song.mp3" gives "song.mp3"; a path with only backslashes is
                        // split on the last backslash, and a path with neither is used whole.
                        String content = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) slash = toPath.lastIndexOf('\\');
                            if (slash >= 0) {
                                content = toPath.substring(slash + 1);
                            } else {
                                content = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(content)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting with the foreground notification id updates that same
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.prisalix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.hasEntry(fromUri)) {
                        // No cancellation broadcast is sent from here; the status change reaches
                        // listeners through statusListener. The hold is released only for current
                        // or pending items.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (forCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.prisalix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded through the one-argument
                        // broadcastErrorMessage; otherwise the generic ERROR broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (forCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registering before saving keeps the map findable under its name even when a save for that
     * name is already running and startSaving skips it, so switchToFile can later pick it up again
     * from memory.
     */
    private void saveCurrent() {
        // Push the map into the cache
        registerCache(currentFileName, cache);

        // Queue saving the current file
        saveCache(currentFileName);
    }

    /**
     * Does nothing once onDestroy has set cache to null.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setCached(key, downloaded);
        }
    }

    /**
     * loadingFileName is set before the loader starts, so a second call for the same name made
     * before a result comes in is ignored. Null, empty and already-loading names do nothing.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.prisalix.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(service);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sent by download when the file is already stored and present on disk, instead of DOWNLOADING
     * or DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key of the failed item and a readable message.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prisalix.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.STATUS", state.name());
        intent.putExtra("com.prisalix.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each setter forwards to the current map and does nothing while cache is null; a status
     * change made this way reaches statusListener through the map.
     */
    @Override
    public final void setProgress2(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, state);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    /**
     * Null-safe: false for a null URI or when no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on first use, since removals set the field back to null once it empties.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when the stored file exists on disk and
     * overwriting is off, or when a download was started; it returns false when there is no cache,
     * the URI is empty, or NetworkUtils does not allow network use.
     */
    @Override
    public final boolean download(String fromUri, boolean overwriteIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;

        if (isPending(fromUri)) {
            ok = true;

        } else {
            // Every call that is not already pending raises activeDownloads by one and enters the
            // foreground, even when the file turns out to be in cache or the network is refused.
            // If no download is started the count drops again below; otherwise it drops when a
            // downloader or updater result arrives for a pending or current item.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());

            if (cache != null && fromUri != null && fromUri.length() > 0) {

                // An entry marked as stored whose file is missing on disk falls through to a fresh
                // download; overwriteIfExists skips this check entirely.
                if (!overwriteIfExists && cache.isStored(fromUri)) {
                    String path = cache.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        ok = true;
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                    }
                }
                if (!ok) {
                    if (NetworkUtils.isNetworkAllowed()) {
                        // Descargar
                        ok = true;

                        // QUEUED is set before the downloader reports DOWNLOADING, so
                        // cancelDownload can act on the item during that gap.
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        // Crear el path con extensión
                        File dir = new File(cache.getDirectory());
                        // The directory is created before the file path is made; the result of
                        // mkdirs is not checked.
                        dir.mkdirs();
                        // setPath stores the new path, so the getFilePath call below returns it as
                        // TO_PATH.
                        String path = cache.createFilePath(fromUri);
                        cache.setPath(fromUri, path);

                        // The intent carries currentFileName as AUDIO_CACHE_FILENAME; results echo
                        // it back, which lets FileDownloaderReceiver tell whether the download
                        // still belongs to the current file after the user switches files.
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.prisalix.extra.FROM_URI", fromUri);
                        intent.putExtra("com.prisalix.extra.TO_PATH", cache.getFilePath(fromUri));
                        intent.putExtra("com.prisalix.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.prisalix.extra.AUTOPLAY", autoplay);
                        // y se mete el mensaje para el autocache. Este vendrá de vuelta...
                        intent.putExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.prisalix.extra.TIMESTAMP", System.currentTimeMillis());
                        // Para pasar el intento del service
                        if (autoplayIntent != null) {
                            intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.prisalix.extra.OVERWRITE", false);
                        // Reject HTML responses
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        // HTML is listed as an unacceptable MIME type for the downloader,
                        // alongside the audio Accept header above.
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.prisalix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // The URI becomes pending only after the downloader has been started,
                        // which keeps the hold counted by the check below.
                        addPending(fromUri);
                    }
                }
            }
            if (!isPending(fromUri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return ok;
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Plain download: no overwrite of a stored file, no autoplay and no intent to send.
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. State and the foreground hold are settled
     * later, when FileDownloader sends CANCELLED back to FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent service = new Intent(
                        "com.prisalix.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                service.putExtra("com.prisalix.extra.FROM_URI", fromUri);
                service.putExtra("com.prisalix.extra.TIMESTAMP", System.currentTimeMillis());
                // y se mete el mensaje para el autocache. Este vendrá de vuelta...
                service.putExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(service);
            }
        }
    }

    /**
     * Returns true as soon as a stored entry is found, before any file is removed; the outcome
     * arrives later as a DELETED or ERROR broadcast. Nothing happens when NetworkUtils does not
     * allow network use, and a stored entry with an empty path returns true without any change.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        boolean ok = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isNetworkAllowed()) {
                //检查媒体是否已经下载
                if (cache.isStored(fromUri)) {
                    ok = true;

                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // Runs when the background delete finishes; cache is read
                                        // at that time, so it may be a different map than when the
                                        // delete was started, or null after onDestroy.
                                        if (cache != null) {
                                            cache.setCached(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        }

                                        broadcastDeleted(fromUri, path);

                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            }).execute(path);

                        } else {
                            // The file is already gone, so the item is marked not stored and READY
                            // at once, with no DELETED broadcast.
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Always saves the current map, whatever name is given.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Each query returns a default (CacheItem.empty(), false or an empty string) once onDestroy
     * has set cache to null.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String key) {
        return cache != null ? cache.hasEntry(key) : false;
    }

    @Override
    public final boolean isStored(String key) {
        return cache != null ? cache.isStored(key) : false;
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Loads the given cache file to merge it into the current cache and then delete it.
     */
    public final void mergeFile(String fileName) {
        // fileName must not be null. Names marked not found and the current file are skipped; the
        // result returns to AudioCacheLoaderReceiver as a MERGE_AND_DELETE load.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.prisalix.extra.FILENAME", fileName);
            service.putExtra("com.prisalix.extra.MERGE_AND_DELETE", true);
            startService(service);
        }
    }

    /**
     * Three cases: the same name does nothing; with no previous file, the new name is adopted with
     * combine true; otherwise the previous map is registered and saved, and the new file's map
     * replaces it without combining. Combining only takes effect when a map is already registered
     * under the new name. When cache is null, the call goes straight to switchToFile with combine
     * false. fileName must not be null.
     */
    @Override
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            // No pasa nada si ya está cargada
            if (cache != null) {

                // Si le pide el mismo, entonces no lo toca
                if (fileName.equals(currentFileName)) {
                    return;

                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    // sin archivo anterior: combinar el caché actual con el nuevo
                    switchToFile(fileName, true);
                    return;

                } else {
                    // si hay uno anterior la guardamos para
                    // tenerlo disponible la próxima vez
                    saveCurrent();
                }
            }
            // traer el caché desde memoria o disco y pasarlo como actual
            switchToFile(fileName, false);
        }
    }

    /**
     * When no map is registered, a fresh empty map becomes current at once and is registered, and
     * a load starts; its LOADED result calls this method again with combine true. A registered map
     * gets this service's listeners again before use. currentFileName is updated in both branches.
     */
    private void switchToFile(String fileName, boolean combine) {
        // traer el caché desde memoria o disco y pasarlo como actual
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map == null) {
            // start by creating a fresh cache
            cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
            // set our status listener on the new map
            cache.statusListener = statusListener;
            // add the map to our module's cache
            registerCache(fileName, cache);
            // load from disk to memory in background (this will replace on completed);
            startLoading(fileName);

        } else {
            // Hay que resetear el handler porque viene del caché
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Combinar los items
            if (combine && cache != null && map != cache) {
                map.merge(cache);
            }
            // Cambiar el mapa
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Does nothing when there is no change since the last completed save, or when currentFileName
     * is empty, since startSaving ignores empty names.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            saveCache(currentFileName);
            // lastSaveTime se actualiza en el broadcast de guardado
            // porque hay que esperar a que realmente se haya salvado
        }
    }

    /**
     * Both times start at zero, so this stays false until the first status change or load is
     * recorded.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The map travels through the registry rather than the intent, so it is registered under the
     * name before the saver starts. A second request for the name already being saved is dropped.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                // El mapa se pasa registrándolo; el intent sólo lleva el nombre del archivo
                registerCache(fileName, map);
                service.putExtra("com.prisalix.extra.FILENAME", fileName);
                savingFileName = fileName;
                // The start time is taken before the saver starts; SAVED copies it into
                // lastSaveTime, so changes made after this moment still count as unsaved.
                savingStartTime = System.currentTimeMillis();
                // On Android O and later a service started this way has to call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(this, service);
            }
        }
    }
}
