package com.prisalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's metadata from its server's status page, "/7.html" on the stream's host and
 * port. The page's body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE"; the song title may hold commas. On failure the listener first gets the stream URL
 * and an error code, then the empty metadata, so the track info still shows.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    /** The server could not be reached or did not serve the page. */
    static final int ERROR_CONNECTION = -1;
    /** The page is not a status page. */
    static final int ERROR_UNREADABLE = -3;

    public interface Listener {
        void onMetadataFetched(TrackMetadata metadata);

        /** @param url the stream URL that failed; codes -1 and -3 mean it will fail again. */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int error;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // The same protocol, host and port as the stream. A URL with no port gives -1, which
            // means the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server serves its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s each to connect and to read. A timeout is an IOException, so a silent server
            // ends in ERROR_CONNECTION.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 counts as ERROR_CONNECTION, the same as an unreachable
                // server.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_CONNECTION;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }

        // Tags are stripped because the body comes wrapped in HTML. The limit of 7 keeps commas in
        // the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Arguments go in the TrackMetadata constructor's order, fields 1, 0, 4, 2, 3, 5, 6.
            // Fewer than 7 fields or a field that is not a number throws a RuntimeException.
            return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (RuntimeException e) {
            error = ERROR_UNREADABLE;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            // Every null return in doInBackground sets error first, and url is set before anything
            // can fail.
            listener.onError(url, error);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataFetched(metadata);
    }
}
