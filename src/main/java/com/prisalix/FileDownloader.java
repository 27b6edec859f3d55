/*
 * Runs each download request on a single worker thread in arrival order, while cancels are handled
 * at once on the main thread by stamping their uri with a time. The worker compares that time with
 * the request's own timestamp before connecting and after every read, so one cancel reaches the
 * running download and the older queued ones alike. A counter kept on the main thread tracks
 * unfinished requests and stops the service when it falls to zero.
 */
package com.prisalix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP to a path, one request after another on a worker thread, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS (now and then), then DOWNLOADED, CANCELLED or
 * ERROR. A request with no action is a download; the CANCEL action stops the downloads of its uri
 * that were requested before it, running or queued. Whether to fetch a file again is decided by
 * AudioCacheService, so a request always fetches and replaces the file at its path.
 */
public class FileDownloader extends Service {

    /**
     * Least gap between two PROGRESS broadcasts of one download; the first read always sends one,
     * as lastProgressTime starts at zero.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One thread, so downloads run strictly one at a time in request order; onDestroy lets queued
     * ones run but takes no new ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Lets the worker hand the counter update back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Time of the last cancel per uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** Downloads not yet finished; the service stops when none is left. Main thread only. */
    private int activeRequests;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Cancels skip the queue, so they take effect while an earlier download is still running.
        if ("com.prisalix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.prisalix.extra.FROM_URI");
            if (fromUri != null) {
                // With no timestamp the cancel is dated now, so it reaches every request of that
                // uri stamped up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra("com.prisalix.extra.TIMESTAMP", System.currentTimeMillis()));
            }
            // stopSelf(startId) ends the service only if no newer start has come in, so a cancel
            // cannot cut off a download that was requested just after it.
            if (activeRequests == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted on the main thread before queueing, so the service cannot stop between this
            // start and the end of its download.
            activeRequests++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The decrement is posted back so the counter is touched only on the main
                    // thread and needs no lock.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activeRequests--;
                            if (activeRequests == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // The system does not restart the service after killing it, so lost requests are not
        // redone.
        return START_NOT_STICKY;
    }

    /**
     * A cancel covers requests stamped at or before it: a cancel at 1000 stops requests stamped
     * 1000 or 999, not 1001. Times stay for the life of the service, so an older request arriving
     * later is cancelled too.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.prisalix.extra.FROM_URI");
        String toPath = request.getStringExtra("com.prisalix.extra.TO_PATH");
        // A request with no timestamp gets 0, so any cancel recorded for its uri stops it.
        long timestamp = request.getLongExtra("com.prisalix.extra.TIMESTAMP", 0);
        File file = new File(toPath);

        // Checked before connecting, so a request cancelled while queued sends only CANCELLED,
        // with no DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("com.prisalix.FileDownloader.broadcast.CANCELLED", request);
            return;
        }

        broadcast("com.prisalix.FileDownloader.broadcast.DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout throws an IOException and ends in the catch below, which deletes the file.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra("com.prisalix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes; a 404 gives 404 / 100 = 4 and a message such as HTTP 404 Not Found.
            // The file is not opened on this path, so an earlier copy at the path stays.
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.prisalix.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Keeps only the bare media type: "text/HTML; charset=UTF-8" becomes "text/html".
                // Locale.US keeps the lower-casing the same in every device language, so the list
                // must hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // An unknown length comes back as -1 and becomes 0, so receivers see TOTAL_BYTES 0
            // when the size is unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            // FileOutputStream truncates an existing file, so an earlier copy is replaced; both
            // streams close before the file is deleted or the result is broadcast.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped and at most one more read follows a cancel.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 500 ms, so the last chunk may go unreported and
                    // receivers cannot count on a PROGRESS equal to TOTAL_BYTES.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast("com.prisalix.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.prisalix.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.prisalix.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                broadcast("com.prisalix.FileDownloader.broadcast.CANCELLED", request);
            } else {
                broadcastDownloaded(request);
            }
        } catch (IOException e) {
            // A part of the file would pass for the whole file on the next request.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            // Runs on every exit, including the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Every broadcast names the uri, the path and the cache file that asked for the download. */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent filter matches only if it holds every category of the intent, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.extra.FROM_URI", request.getStringExtra("com.prisalix.extra.FROM_URI"));
        intent.putExtra("com.prisalix.extra.TO_PATH", request.getStringExtra("com.prisalix.extra.TO_PATH"));
        intent.putExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = newBroadcast("com.prisalix.FileDownloader.broadcast.DOWNLOADED", request);
        // Only DOWNLOADED carries the request's timestamp and autoplay details, passed on
        // unchanged for the receiver.
        intent.putExtra("com.prisalix.extra.TIMESTAMP", request.getLongExtra("com.prisalix.extra.TIMESTAMP", 0));
        intent.putExtra("com.prisalix.extra.AUTOPLAY", request.getBooleanExtra("com.prisalix.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.prisalix.extra.AUTOPLAY_INTENT");
        // Added only when present, so a receiver can test the extra for null.
        if (autoplayIntent != null) {
            intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("com.prisalix.FileDownloader.broadcast.ERROR", request);
        // For exceptions the message is e.toString(), which begins with the exception's class
        // name.
        intent.putExtra("com.prisalix.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
