package com.prisalix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in list order, with the order they are played in: list order, or a
 * shuffled order when the shuffle mode is SHUFFLE. Indexes are always list positions (rows).
 * Playlists are made by a PlaylistExpander or read back by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where the tracks came from: AUTOMATIC is a list built from the screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is a press of next; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identity of the playlist, "<Screen>/playlist_<n>"; also its asset folder. */
    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public int startIndex;

    private final List<AudioItem> items;
    // order[position] is the list index played at that position when shuffling.
    private int[] order;
    /**
     * Starts with no current track. build and getPlaylist set it only when startIndex is a valid
     * row.
     */
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
        // order starts in list order, so SHUFFLE without a call to shuffle() plays in list order.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check. An invalid index makes getCurrentItem null, and the next step
        // starts from the first position.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A new random play order that starts with the current track, so every other track follows it once. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value currentIndex, not the element at
            // that position.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // order and items always have the same length, because items never changes after the
        // constructor.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** Moves back in play order; before the first track only ALL_TRACKS wraps. Returns whether it moved. */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves on in play order; past the last track only ALL_TRACKS wraps. A track that ends under
     * ONE_TRACK stays current. Returns whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        // A MANUAL next still moves on under ONE_TRACK, and so does a COMPLETED one when no track
        // is current.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    private boolean step(int delta) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // With no valid current track, both next and previous go to the first position in play
        // order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + delta : 0;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // delta is only +1 or -1, so one wrap is enough. With size 5, -1 becomes 4 and 5
            // becomes 0.
            position = (position + size) % size;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int indexAt(int position) {
        // order is used only while shuffling, so switching SHUFFLE off and on again keeps the same
        // shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Null uris never match, so indexOfUri(null) is -1. With repeated uris the first row
            // wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id, for example the list reloaded or re-expanded. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Playlists with different shuffle modes never match, even if their orders happen to
        // agree.
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.areSame(items.get(indexAt(position)), other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Playlists keep no shared state to set up; the screens call this before comparing playlists. */
    public static void ensureInitialized() {
    }

    /** Whether the track arrays hold a track that must be expanded (a podcast feed with its url). */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Stops at the shorter array. A podcast entry with an empty file is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays (entry i of each describes track i). A podcast
     * track is expanded into its episodes: the feed is fetched and each RSS item with an enclosure
     * becomes a remote file track. Screens make it with their context and name it; playlist managers
     * make it with the id and title of the playlist they expand and may cancel it from another thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public int startIndex;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The screen's builder; its name is set before building. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing.
            if (!moveState(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            // isRunning is checked for each track, so a cancel or a failed feed ends the loop.
            // Tracks added so far stay.
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i));
                if (type.isExpandable()) {
                    expandFeed(files[i]);
                } else {
                    // When titles or descriptions are shorter than files, the missing entries are
                    // empty strings.
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            // Moves to FINISHED only if nothing failed or cancelled during the loop.
            if (isRunning()) {
                moveState(PlaylistLoader.LoaderState.FINISHED);
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : "";
        }

        private void expandFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Any status other than 200 fails the whole expansion, so build returns null, not
                // a playlist without this feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                String itemUri = null;
                // isRunning is checked for each parser event, so a cancel stops parsing in the
                // middle of a feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning();
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Reset at each item so that no field carries over from the previous
                            // item.
                            itemTitle = itemDescription = itemUri = null;
                        } else if (inItem && "title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the enclosure's url attribute is read. When an item has more
                            // than one enclosure, the last one wins.
                            itemUri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure url are dropped. Title and description may
                        // stay null.
                        if (itemUri != null) {
                            items.add(new AudioItem(itemUri, itemTitle, itemDescription, AudioItem.TrackType.FILE));
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("Playlist", "Cannot expand " + feedUrl, e);
                // One failed feed marks the whole expander FAILED, so build returns null even
                // though other tracks were added.
                moveState(PlaylistLoader.LoaderState.FAILED);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The playlist, or null when an expansion failed or the expander was cancelled. */
        public Playlist build() {
            if (hasFailed() || isCancelled()) {
                return null;
            }
            // items is copied, so a later addTracks on this expander does not change a playlist
            // already built.
            Playlist playlist = new Playlist(name, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.startIndex = startIndex;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // An out-of-range startIndex leaves no track current.
            if (playlist.isValidIndex(startIndex)) {
                playlist.setCurrentIndex(startIndex);
            }
            // Shuffles after the current index is set, so the start track comes first in the
            // shuffled order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Safe from any thread: the expansion stops at its next track or feed item. */
        public void cancel() {
            moveState(PlaylistLoader.LoaderState.CANCELLED);
        }

        // A cancelled expander stays cancelled.
        private synchronized boolean moveState(PlaylistLoader.LoaderState newState) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private boolean hasFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, and reads it back from, a JSON file in the app's private storage. The
     * file holds the time it was written ("timestamp", ms since the epoch), read by load() so the
     * caller can judge its age before asking for the playlist with getPlaylist().
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp. FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!moveState(LoaderState.RUNNING)) {
                return;
            }
            // A missing file makes openFileInput throw FileNotFoundException, which leaves the
            // state FAILED and reaches the caller unchanged.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                content = new JSONObject(bytes.toString("UTF-8"));
                // A file without "timestamp" throws JSONException, which is rethrown as an
                // IOException that names the file.
                timestamp = content.getLong("timestamp");
                moveState(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                moveState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist of the file that load() read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Throws until a load() has parsed a file.
            if (content == null) {
                throw new IOException("No playlist file has been loaded");
            }
            try {
                JSONArray tracks = content.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(text(content, "id"), items);
                result.title = text(content, "title");
                result.folder = text(content, "folder");
                result.description = text(content, "description");
                result.startIndex = content.getInt("startIndex");
                result.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                JSONArray order = content.getJSONArray("order");
                // Stops at the shorter of the saved order and the track count. Positions past the
                // saved order keep their list index.
                for (int i = 0; i < order.length() && i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                // The saved order is used as it is and not shuffled again, so the play order
                // survives a reload.
                if (result.isValidIndex(result.startIndex)) {
                    result.setCurrentIndex(result.startIndex);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                moveState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + e.getMessage(), e);
            }
        }

        private static String text(JSONObject object, String key) {
            // isNull is true for a missing key and for JSON null. put leaves out null values, so a
            // field saved as null reads back as null, not as "null".
            return object.isNull(key) ? null : object.optString(key);
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // A cancelled loader writes nothing. Any other state, FAILED or FINISHED included, may
            // save again.
            if (!moveState(LoaderState.RUNNING)) {
                return;
            }
            // MODE_PRIVATE without append replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stamped when the write starts, and stays set even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                // The order is saved in every shuffle mode, so a reloaded playlist switched to
                // SHUFFLE keeps its shuffled order.
                for (int index : playlist.order) {
                    order.put(index);
                }
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("description", playlist.description).put("startIndex", playlist.startIndex)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("order", order).put("items", tracks);
                // Written as UTF-8, the charset that load() reads with.
                out.write(file.toString().getBytes("UTF-8"));
                moveState(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                moveState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        // A cancelled loader stays cancelled.
        private synchronized boolean moveState(LoaderState newState) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
