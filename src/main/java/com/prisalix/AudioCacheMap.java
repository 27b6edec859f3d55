package com.prisalix;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: an entry per track uri, at most maxSize of them. When a new entry
 * would pass that size, the entry used longest ago is dropped and its file deleted, and the
 * deletion is reported to the delete listener. Every change to an entry is reported to the status
 * listener. Safe to use from several threads.
 */
public class AudioCacheMap {

    /** Told when the map deleted the file of an entry it dropped. */
    public interface DeleteListener {
        /**
         * path is absolute; success is the result of File.delete.
         */
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Shared empty map, compared by identity; its size of 0 drops whatever is put in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first in every cache file; readFrom rejects a stream that starts with anything else.
     */
    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"

    /** Serialises writes of cache files, which the saver and the updater may make at once. */
    private static final Object FILE_LOCK = new Object();

    /**
     * Counted in entries, not bytes; 0 keeps nothing.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Read once into a local in changed, so it can be swapped or cleared while a report is under
     * way.
     */
    StatusListener statusListener;
    /**
     * Told only about files deleted on eviction; null means nobody is told.
     */
    DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: the first entry is the one used longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxSize 2, putting a third key evicts whichever of the
                // first two was used longest ago.
                if (size() > AudioCacheMap.this.maxSize) {
                    // Runs inside put, so the map's lock is held and the delete listener is called
                    // under it. The dropped entry is not reported to the status listener.
                    dropFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void dropFile(String key, CacheItem item) {
        // An entry with no file name has nothing to delete and is not reported.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            // A missing file is not reported either; only an attempted delete is.
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, file.getAbsolutePath(), success);
                }
            }
        }
    }

    /**
     * Every setter reports, even when the value did not change.
     */
    private void changed(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /** The entry for the key, made when there is none. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put may evict the eldest entry. With maxSize 0 the new entry itself is evicted
            // at once, so setters on EMPTY report a change but keep nothing.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return items.get(key) != null;
    }

    /** A copy of the entry, or the empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** The entry is marked as holding its whole file; whether the file is still there is not checked. */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // No entry reads as NONE, and none is made.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        // Makes the entry when there is none, which can evict the entry used longest ago.
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        item.cached = cached;
        changed(key, item);
    }

    /** The saved playback position. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    /** The entry keeps the file's name; its path is always taken in the cache folder. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        // Only the last segment is kept: a path ending in /a/song.mp3 is stored as song.mp3.
        item.fileName = new File(path).getName();
        changed(key, item);
    }

    /**
     * The cache folder, in the app's folder on external storage: the map is made without a
     * Context, and the external storage's place is known without one.
     */
    public String getDirectory() {
        // Worked out on each call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + R.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** A path in the cache folder named after the key's hash, with the extension of the uri's file. */
    public String createFilePath(String key) {
        // null when the uri has no path, which gives no extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // dot > 0 gives a segment such as .hidden, whose only dot comes first, no extension.
        String extension = dot > 0 ? segment.substring(dot) : "";
        // The same key always gives the same path, so a repeated download reuses the file.
        return new File(getDirectory(), hash(key) + extension).getAbsolutePath();
    }

    private static String hash(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            // MD5 over the UTF-8 bytes: 16 bytes, so 32 lowercase hex digits.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so every byte gives exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The path of the key's file. The screens also pass a CacheItem's file name here, so an
     * argument that is no key is taken as a file name in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // An entry without a file name, or an empty key with no entry, gives an empty string
        // rather than the folder.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string here; it is not taken as a file name.
        return item != null ? item.fileName : "";
    }

    /** Copies the other map's entries into this one; where both have a key, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked, so the two locks
        // are never held together and merging in both directions cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            // putAll goes through put, so entries past maxSize evict this map's oldest entries and
            // delete their files. Merged entries are not reported to the status listener.
            items.putAll(copies);
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        // Iteration does not count as use, so the copy keeps this map's order.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), new CacheItem(e.getValue()));
        }
        return copies;
    }

    /** Entries from the one used longest ago, so reading them back keeps the order. */
    synchronized void writeTo(OutputStream out) throws IOException {
        // Flushed but not closed; the caller owns the stream.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_MAGIC);
        // readFrom reads exactly this many entries after the header.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // writeUTF allows at most 65535 encoded bytes per string; a longer key fails with
            // UTFDataFormatException.
            data.writeUTF(e.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.cached);
            // Stored by name, so renaming a CacheState makes older files unreadable through
            // valueOf.
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.cached = data.readBoolean();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            // Added to whatever the map already holds. Past maxSize the oldest entries are evicted
            // as they are read, and their files deleted. A failure part-way through leaves the
            // entries read so far in the map.
            items.put(key, item);
        }
    }

    /** Reads an app-private cache file into a new map. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The limit is taken from the service at load time; with no delete listener, evictions
        // here go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // openFileInput throws FileNotFoundException for an absent file, which the loader reports
        // on its own.
        try (InputStream in = context.openFileInput(fileName)) {
            map.readFrom(in);
        }
        return map;
    }

    /** Writes the map to an app-private file, through a temporary file so no reader sees half of it. */
    void save(Context context, String fileName) throws IOException {
        // FILE_LOCK is static, so saves of every map and file name run one at a time. writeTo
        // takes this map's lock inside it; nothing here takes them in the other order.
        synchronized (FILE_LOCK) {
            // The temporary name is the same on every save, which is why saves must not overlap.
            String tempName = fileName + ".tmp";
            try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
                writeTo(out);
            }
            // On false the old file is left as it was, and the temporary file stays behind.
            if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to replace " + fileName);
            }
        }
    }
}
