/*
 * Runs once per screen and works the context menu of the remote row. It checks the cache items
 * offered, the row's status text, the file the cache service keeps on disk, and whether the player
 * streams. Downloads come from the host's local HTTP server: a path in its held set stops partway
 * through the body until release(). That is how a download is caught while still under way.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collection;
import java.util.List;

/** Job 7 of every screen: the cache items of a row's context menu, with the row telling its cache state. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest extends ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.parameters();
    }

    public CacheTest(Class<? extends Activity> type) {
        super(type);
    }

    /**
     * The remote row's status text. After the track has played it is matched by its ending;
     * otherwise the whole text is compared.
     */
    private String status() {
        return row(Screens.REMOTE, R.id.row_status);
    }

    /**
     * Asks the running cache service where it keeps the remote track's file. The File is only
     * built, not created, so exists() tells whether the download is on disk.
     */
    private File cachedFile() {
        AudioCacheService cache = host.service(AudioCacheService.class).get();
        return new File(cache.getFilePath(track("files", Screens.REMOTE)));
    }

    private List<String> labels(int... ids) {
        List<String> labels = new java.util.ArrayList<>();
        for (int id : ids) {
            labels.add(screen.getString(id));
        }
        return labels;
    }

    @Test
    public void playAfterCachingPlaysTheCachedTrackWhichCanBeRestartedAndDeleted() {
        open();
        List<String> uncached = labels(R.string.audio_context_menu_cache_play, R.string.audio_context_menu_cache_queue);
        assertTrue(contextLabels(Screens.REMOTE).containsAll(uncached));
        assertFalse(contextLabels(Screens.ASSET).contains(uncached.get(0)));
        assertFalse(contextLabels(Screens.STREAM).contains(uncached.get(0)));

        contextItem(Screens.REMOTE, R.string.audio_context_menu_cache_play);
        assertEquals(track("titles", Screens.REMOTE), text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertTrue(status().endsWith(screen.getString(R.string.cache_status_cached)));
        assertTrue(cachedFile().exists());
        // Not streaming means the player reads the cached copy rather than the remote address.
        assertFalse(host.service(AudioService.class).get().isStreaming());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. settle()
        // then lets the seek reach the service before progress is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.settle();
        assertEquals(500, seekBar.getProgress());
        contextItem(Screens.REMOTE, R.string.audio_context_menu_reset_progress);
        assertEquals(0, seekBar.getProgress());

        // The path is taken while the track is still cached, so the check after deleting looks at
        // the same file.
        File file = cachedFile();
        contextItem(Screens.REMOTE, R.string.audio_context_menu_cache_delete);
        assertFalse(file.exists());
        assertFalse(status().endsWith(screen.getString(R.string.cache_status_cached)));
        assertTrue(contextLabels(Screens.REMOTE).containsAll(uncached));
    }

    @Test
    public void aDownloadUnderWayCanBeCancelled() {
        open();
        // The server matches held paths by request path, so the URL is cut down to its path. The
        // server then sends a quarter of the body and waits, leaving the download in progress.
        host.held.add(Uri.parse(track("files", Screens.REMOTE)).getPath());
        contextItem(Screens.REMOTE, R.string.audio_context_menu_cache_queue);
        assertEquals(screen.getString(R.string.cache_status_downloading), status());

        // Cancel goes in before the server is let go, so the download is cancelled while still
        // incomplete. settle() then waits out the rest of the transfer.
        contextItem(Screens.REMOTE, R.string.audio_context_menu_cache_cancel);
        host.release();
        host.settle();
        assertEquals("", status());
        assertFalse(cachedFile().exists());
        assertTrue(contextLabels(Screens.REMOTE).contains(screen.getString(R.string.audio_context_menu_cache_queue)));
    }

    @Test
    public void aCachedCopyIsNoLongerOfferedWithoutExternalStorage() {
        open();
        // Nothing is held here, so the download has finished and the row reads cached.
        contextItem(Screens.REMOTE, R.string.audio_context_menu_cache_queue);
        assertEquals(screen.getString(R.string.cache_status_cached), status());

        // With storage unmounted, leaving and coming back to the screen makes the row drop its
        // cached state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.restart();
        assertEquals("", status());
    }
}
