/*
 * Builds a three-track playlist with row 1 current and shows it through PlaylistAdapter in a
 * RecyclerView. It checks each row's title, description and current marker. It then checks that a
 * click and a long press hand the row's position to the adapter's two callbacks.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Both positions stay -1 until the matching callback fires.
     */
    private int clicked = -1;
    private int menuFor = -1;
    private ContextMenu menu;

    @Test
    public void rowsShowTheirTracksAndPassTheirPositionOnClickAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays are read index by index: the file, title, description and track type of
        // each track.
        Playlist playlist = new Playlist.PlaylistExpander("Screen/playlist_1", "Tracks")
                .addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"Alpha", "Beta", "Gamma"},
                        new String[]{"first", "second", "third"}, new String[]{"asset", "asset", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // The click callback gets the position. The context-menu callback gets the menu to fill
        // and the position.
        list.setAdapter(new PlaylistAdapter(activity,
                position -> clicked = position,
                (contextMenu, position) -> {
                    menu = contextMenu;
                    menuFor = position;
                },
                playlist, R.layout.audio_list_row_audio548929));

        // With nothing scrolled, child index and adapter position are the same.
        View row = list.getChildAt(1);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("second", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(PlaylistAdapter.CURRENT_MARKER, ((TextView) row.findViewById(R.id.row_status)).getText().toString());
        // Rows that are not current show an empty status.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.row_status)).getText().toString());

        list.getChildAt(2).performClick();
        assertEquals(2, clicked);
        list.getChildAt(0).performLongClick();
        assertEquals(0, menuFor);
        assertNotNull(menu);
    }
}
