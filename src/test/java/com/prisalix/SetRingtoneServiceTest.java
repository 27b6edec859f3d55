/*
 * Tests SetRingtoneService end to end under Robolectric. setSound starts the service with an
 * AudioItem, a folder and a RingtoneManager type as intent extras. It then runs the service's
 * queued work and delivers its local broadcasts. defaultSound checks the result three ways: the
 * system default URI for the type, that URI's MediaStore row (relative path and the three type
 * flags), and the stored bytes. The broadcasts list records every RINGTONE_SET and ERROR action in
 * arrival order. Each test starts with external storage mounted.
 */
package com.prisalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen(), in delivery order, so tests can assert exact
     * sequences.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // One receiver listens for both the success and the error action.
        IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.prisalix.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Storage starts mounted for every test. Only the error test removes it, and only for its
        // last case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the service as the screens do and waits for its work and its broadcast. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Reads the service's private looper field by reflection and idles it, so the queued work
        // finishes before the service is destroyed.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        controller.destroy();
        // Idling the main looper delivers the local broadcasts that the work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** The default sound of the type: its bytes, and its media-store row's folder and type flags. */
    private byte[] defaultSound(int type, String folder, String flag) throws Exception {
        // The current default for the type must point at the row the service inserted.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Column 0 is the relative path and columns 1 to 3 are the flags, hence the i + 1 offset
        // below.
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, flags[0], flags[1], flags[2]};
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(folder));
            for (int i = 0; i < flags.length; i++) {
                // Exactly the flag for this type must be 1 and the other two 0. The flag name is
                // the failure message.
                assertEquals(flags[i], flags[i].equals(flag) ? 1 : 0, row.getInt(i + 1));
            }
        }
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bundledTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        // The same bundled asset is set for ringtone, notification and alarm in turn. Each must
        // end up with its own default pointing at the asset's bytes.
        setSound(new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET), "Audio548929/playlist_29",
                RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET), "Audio548929/playlist_29",
                RingtoneManager.TYPE_NOTIFICATION);
        setSound(new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET), "Audio548929/playlist_29",
                RingtoneManager.TYPE_ALARM);

        byte[] beep = asset("Audio548929/playlist_29/tone_a.ogg");
        assertArrayEquals(beep, defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(beep, defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(beep, defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM));
        // Each of the three calls must broadcast one RINGTONE_SET and no ERROR.
        assertEquals(Collections.nCopies(3, "com.prisalix.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void remoteFileIsFetchedAndSet() throws Exception {
        byte[] song = asset("Audio548929/playlist_29/tone_a.ogg");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The served bytes are the ogg asset despite the .wav path. Only the bytes are compared
        // afterwards.
        server.createContext("/music/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.wav";
            // The item is a FILE whose URL points at the local server, so the service must
            // download it before storing it.
            setSound(new AudioItem(url, "Song", "", AudioItem.TrackType.FILE), "tones",
                    RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }

        assertArrayEquals(song, defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(List.of("com.prisalix.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void liveStreamOrMissingStorageOrTrackIsAnError() {
        // There are three failing cases: a live stream, an asset that does not exist, and a valid
        // asset once storage has been removed.
        setSound(new AudioItem("http://127.0.0.1/stream", "Radio", "", AudioItem.TrackType.STREAM), "tones",
                RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "tones",
                RingtoneManager.TYPE_ALARM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET), "Audio548929/playlist_29",
                RingtoneManager.TYPE_ALARM);

        assertEquals(List.of("com.prisalix.SetRingtoneService.ERROR", "com.prisalix.SetRingtoneService.ERROR",
                "com.prisalix.SetRingtoneService.ERROR"), broadcasts);
        // None of the three attempts may leave an alarm default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
