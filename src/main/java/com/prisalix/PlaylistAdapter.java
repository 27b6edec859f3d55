/*
 * Backs a RecyclerView with the tracks of a Playlist: onBindViewHolder fills a row's title and
 * description, and RowHolder.bindStatus builds its status text. That status joins the
 * current-track marker with a cache label read from the map that AudioCacheService.findCache
 * returns for CACHE_FILE. While a row is attached to the window, a local broadcast receiver
 * redraws its status on each cache change. Clicks and context menus go through the two listener
 * interfaces with the row's adapter position. For a downloadable, non-live track, cache items
 * whose group ids the screens dispatch on are then added below the screen's own menu items.
 */
package com.prisalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each row shows its track's title and description, marks the
 * current track and tells the cache state of a downloadable track. A click on a row and a long press
 * (its context menu) go to the screen with the row's position; the context menu of a downloadable
 * track then gets the cache items the state allows, which the screens handle by their group ids.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** Shown in the status of the current track's row. */
    static final String CURRENT_MARKER = "\u25B6";
    /** The cache file every screen selects: its map is the cache's current one. */
    private static final String CACHE_FILE = "audio_cache.dat";
    // The screens' context-menu groups of the cache items.
    private static final int CACHE_PLAY = 11, CACHE_QUEUE = 12, CACHE_CANCEL = 13, CACHED_PLAY = 14, PLAY = 15,
            PAUSE = 16, STOP = 17, RESET_PROGRESS = 18, CACHE_DELETE = 19;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist swaps it and redraws every row, since old and new lists may differ in
     * size and order.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of the row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        // Guards both a null playlist and a position rejected by isValidIndex, so bindStatus and
        // the context menu never index out of range.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        setText(holder.title, item == null ? null : item.title);
        setText(holder.description, item == null ? null : item.description);
        holder.bindStatus(position);
    }

    /** The cache entry of a downloadable track, or null for any other track. */
    private static CacheItem cacheEntry(AudioItem item) {
        // Only downloadable, non-live tracks get an entry; a null result tells bindStatus to show
        // no cache label and onCreateContextMenu to add no cache items.
        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.findCache(CACHE_FILE);
        // A track the map does not hold, or a missing map, gets CacheItem.empty() rather than
        // null, so it still gets the cache-and-play and cache-and-queue items.
        return map != null && map.hasEntry(item.uri) ? map.getItem(item.uri) : CacheItem.empty();
    }

    private static void addCacheItems(ContextMenu menu, int position, CacheItem entry) {
        // The state picks the playback or download items; states not listed fall to default, which
        // offers Play for a cached file or cache-and-play plus cache-and-queue otherwise.
        switch (entry.state) {
            case QUEUED:
            case DOWNLOADING:
                menu.add(CACHE_CANCEL, position, 0, R.string.audio_context_menu_cache_cancel);
                break;
            case PLAYING:
            case STREAMING:
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                break;
            case PAUSED:
                menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                break;
            default:
                if (entry.cached) {
                    menu.add(CACHED_PLAY, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(CACHE_PLAY, position, 0, R.string.audio_context_menu_cache_play);
                    menu.add(CACHE_QUEUE, position, 0, R.string.audio_context_menu_cache_queue);
                }
        }
        // Independent of the state above: a cached entry that is PAUSED, for example, gets Play,
        // Stop, Reset progress and Delete, in that order.
        if (entry.cached) {
            menu.add(RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
            menu.add(CACHE_DELETE, position, 0, R.string.audio_context_menu_cache_delete);
        }
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            // Null becomes "", so a rebound row never keeps the text of the track it showed
            // before.
            view.setText(text == null ? "" : text);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, View.OnAttachStateChangeListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
            row.setLongClickable(true);
            // The attach listener registers and unregisters the cache receiver below, tying it to
            // the row's time on screen.
            row.addOnAttachStateChangeListener(this);
        }

        // While the row is on screen, each change of a cache entry redraws its status.
        private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses the holder's present adapter position rather than the one given at bind
                // time, so a recycled row is redrawn for the track it now shows.
                bindStatus(getAdapterPosition());
            }
        };

        void bindStatus(int position) {
            // Example: the current track, when cached, gives "▶ " plus the cached label; a queued
            // track that is not current gives " " plus the queued label, trimmed to the label
            // alone.
            String text = playlist != null && position == playlist.getCurrentIndex() ? CURRENT_MARKER : "";
            CacheItem entry = cacheEntry(getItem(position));
            // Cached wins over the download state; QUEUED and DOWNLOADING have labels, any other
            // state leaves 0, which adds nothing.
            int state = entry == null ? 0 : entry.cached ? R.string.cache_status_cached
                    : entry.state == CacheItem.CacheState.QUEUED ? R.string.cache_status_queued
                    : entry.state == CacheItem.CacheState.DOWNLOADING ? R.string.cache_status_downloading : 0;
            if (state != 0) {
                text = (text + " " + itemView.getContext().getString(state)).trim();
            }
            setText(status, text);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            IntentFilter filter = new IntentFilter("com.prisalix.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on every attach and removed on each detach, so a row off screen receives
            // no cache broadcasts.
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(cacheReceiver);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items go first; the cache items are appended after them.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            CacheItem entry = cacheEntry(getItem(position));
            if (entry != null) {
                addCacheItems(menu, position, entry);
            }
        }
    }
}
