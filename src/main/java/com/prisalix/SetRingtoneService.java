package com.prisalix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it out of the app to
 * the matching public folder of the external storage, adds it to the media store and sets it as the
 * default sound of that type. Reports by a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.prisalix.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.prisalix.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.prisalix.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.prisalix.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.prisalix.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;

        // A live stream has no file to copy.
        if (item != null && !item.type.isLiveStream()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                setSound(item, folder, type);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Uri sound;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the shared folder of its type and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            try {
                copy(open(item, folder), resolver.openOutputStream(sound));
            } catch (IOException e) {
                resolver.delete(sound, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            // A sound set before from the same file is replaced, not listed twice; its row goes
            // first, as deleting the row deletes its file too.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            copy(open(item, folder), new FileOutputStream(path));
            values.put(MediaStore.MediaColumns.DATA, path);
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + path);
            }
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /** A bundled track lies under the playlist's folder; a remote file is fetched; any other is a path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
