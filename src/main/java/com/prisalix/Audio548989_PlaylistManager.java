/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file and checking its
 * age, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist to a file. onHandleIntent picks the task from the intent action, and setStatus records
 * each step both in a field and in SharedPreferences, so the static helpers such as getStatus and
 * isExpanding can read progress from any context. A successful load or expansion is kept in the
 * static currentPlaylist, which later expand and save requests use, so those requests need an
 * earlier load or a setCurrentPlaylist call. Results and failures go out as local broadcasts. A
 * cancel request arrives through onStartCommand on the main thread and sets volatile flags that
 * the worker checks.
 */
package com.prisalix;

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
 * Запускает в фоновом потоке загрузку, разворачивание и сохранение на диске
 * активного плейлиста. Результаты работы и любые возникающие ошибки передаются
 * через широковещательные сообщения. Вы можете настроить максимальный возраст
 * сохраненного плейлиста, после чего он считается устаревшим.
 *
 */
public class Audio548989_PlaylistManager extends IntentService {
	public static final String PACKAGE_NAME = "com.prisalix.Audio548989";
	/**
	 * Also names the SharedPreferences file that holds the status, and is the prefix of every
	 * broadcast action below.
	 */
	public static final String NAME = "com.prisalix.Audio548989.PlaylistManager";
	/**
     * Широковещательное сообщение, извещающее приложения о том,
     * что плейлист загружен. Ему сопутствуют EXTRA_FILENAME и EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
    /**
     * Широковещательные сообщение, извещающее приложения о том,
     * что активный плейлист сохранён на диске.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";
    /**
     * Широковещательное сообщение, извещающее приложения о том,
     * что активный плейлист развёрнут.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
    /** Широковещательное сообщение, извещающее приложения о том,
     * что по каким-то причинам плейлист не был загружен.
     * Возможные причины: файл не существует, устарел
     * или его не удалось прочитать.
     * Сам файл плейлиста и статус помещены в дополнительных
     * параметрах, связанных с сообщением.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Широковещательное сообщение об общей ошибке обработки плейлиста.
     * Источник ошибки может быть любым.
     */
    public static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";

    /** Задаёт имя файла плейлиста для загрузки, развёртывания или сохранения. */
    public static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
    /** Задаёт идентификтор плейлиста. Плейлист загружается, разворачивается или сохраняется. */
    public static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Задаёт текущий статус плейлиста.
     */
    public static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
    /**
     * Задаёт максимальное время жизни плейлиста (возраст). По умолчанию установлен 1 сутки.
     * Плейлист автоматически считается старым, если его возраст
     * старше указанного максимального времени жизни.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Задаёт, сохранить ли плейлист после его разворачивания.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Задаёт ресурс со списком файлов плейлиста. */
    public static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
    /** Задаёт ресурс с заголовками плейлиста. */
    public static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
    /** Задаёт ресурс с описаниями плейлиста. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Задаёт ресурс с типами треков плейлиста. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Действия, которые выполняет служба.
    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    /**
     * The cancel action takes effect in onStartCommand rather than onHandleIntent, so it can
     * interrupt work that is already running on the worker thread.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    /**
     * Key under which setStatus stores the status name, as a string, in the NAME preferences.
     */
    static final String STATUS = "STATUS";

    /**
     * Static, so the playlist survives between requests and service instances; expand and save
     * read it, and it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    // Используется, чтобы загрузить активный плейлист без ограничения возраста
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548989_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check off, because loadPlaylist only compares ages when
        // the limit is greater than zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker created most recently; savePlaylist also replaces playlistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio548989_PlaylistManager() {
        super("Audio548989_PlaylistManager");
        // Only the field is set here; the persisted status keeps whatever value an earlier run
        // stored until setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; mode 0 is Context.MODE_PRIVATE, and the
     * stored name is turned back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // считывает текущий статус плейлиста в SharedPreferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, 0);
        if (prefs != null) {
            final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
            if (prefs.contains(STATUS)) {
                final String s = prefs.getString(STATUS, DEFAULT_STATUS);
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    public static String getPreferencesPrefix() {
        return NAME + ".";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Age example: with a limit of 86400000 ms, a timestamp 100000 ms before now gives an age of
     * 100000 and loads, while a timestamp 90000000 ms before now is STALE, and so is a timestamp
     * in the future, whose age is negative.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // В случае успеха возвращает загруженный плейлист, иначе -- null
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus resultStatus;
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count towards the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // The file is read, and FRESH set, only when the loader is neither cancelled nor failed
                // after load; otherwise null is returned, with ERROR_LOADING set if it failed.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long timestamp = playlistLoader.timestamp;
                    long ageMillisecs = now - timestamp;
                    if (maxAgeMilliseconds > 0) {
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMilliseconds) {
                            // Слишком стар!
                            setStatus(PlaylistStatus.STALE);
                            // Returns null with STALE set; onHandleIntent then sends
                            // BROADCAST_PLAYLIST_NOT_LOADED carrying that status.
                            return playlist;
                        }
                    }

                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, since every path through the try block returns.
            setStatus(resultStatus);
        }

        return playlist;
    }

    /**
     * This and the next two helpers read the persisted status, so any component with a context can
     * query progress without binding to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Получаем LocalBroadcastManager для отправки
        // широковещательных сообщений.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // По умолчанию -- одни сутки.
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist loaded = null;
                // A null or empty filename skips loading, ends in ERROR_LOADING and sends an error
                // broadcast, from which broadcastError drops a null filename.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after load returns, including a cancelled expander
                    // left from an earlier request; a cancelled load sends BROADCAST_ERROR with
                    // CANCELLED_LOADING instead of the not-loaded broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when a playlist was returned, so a failed
                        // or stale load leaves the earlier one in place.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from currentPlaylist; without an earlier load it ends in
                // ERROR_EXPANDING with neither filename nor id.
                Playlist loaded = currentPlaylist;
                if (loaded != null) {
                    String playlistId = loaded.id;
                    Playlist expanded = null;
                    // A missing resource id extra reads as 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag; a null filename passes this
                    // test, after which savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            loaded.id, loaded.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The playlist-level settings are copied onto the expander so the
                                // expanded playlist keeps the loaded playlist's description, start
                                // index, shuffle and repeat modes.
                                expander.description = loaded.description;
                                expander.startIndex = loaded.startIndex;
                                expander.shuffleMode = loaded.shuffleMode;
                                expander.repeatMode = loaded.repeatMode;
                                expanded = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while addTracks or build was running on this
                    // expander.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the optional save, so a later ACTION_SAVE writes the
                            // expanded playlist.
                            currentPlaylist = expanded;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // Runs after the EXPANDED broadcast, moving the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Отмена обрабатывается в onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before the intent is queued; handling
        // cancel here matters because IntentService runs queued intents one after another, so a
        // queued cancel would only run once the current work had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the service to stop, which leads to onDestroy; the intent is still handed
                // to the superclass below and queued, where onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Принудительно отменяем активные объекты
        // PlaylistLoader или PlaylistExpander, если они еще выполняются.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * success becomes true only when save returns without throwing; a null playlist, a null or
     * empty filename, or an IOException all lead to ERROR_SAVING and an error broadcast that
     * includes the filename.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        // Сохраняет новый развёрнутый плейлист на диск
        boolean success = false;
        if (toSave != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing playlistLoader with a loader that wraps the playlist lets
                // onStartCommand and onDestroy reach the save that is in progress.
                playlistLoader = new Playlist.PlaylistLoader(toSave);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Выполняет широковещательную рассылку, извещающую приложения
        // о том, что при обновлении или разворачивании плейлиста
        // произошла ошибка. Источник ошибки может быть любым.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status at the time of the call, so every caller sets the failure status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus value) {
        // The field and the preference are updated together, so the in-process value and what
        // getStatus reads elsewhere stay the same.
        status = value;
        putStatus(STATUS, value);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread and returns whether the write
                // succeeded; that result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Выполняет широковещательную рассылку, извещающую приложения
        // что активный плейлист был сохранен на диске.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Null until a load succeeds, an expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }
}
