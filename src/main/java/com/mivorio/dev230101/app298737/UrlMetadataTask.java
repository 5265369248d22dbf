package com.mivorio.dev230101.app298737;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the root of the stream's server.
 */
public class UrlMetadataTask extends AudioInfoTask<String, ShoutcastMetadata> {
    private final UrlListener listener;

    public UrlMetadataTask(UrlListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the page can't be read or parsed.
     */
    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            // For http://host:8000/stream the page is http://host:8000/7.html
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            try {
                // Shoutcast serves the page only to a browser; other clients get the stream
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                in.close();
                return new ShoutcastMetadata(page.toString("UTF-8"));
            }
            finally {
                connection.disconnect();
            }
        }
        catch(IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if(metadata != null) {
            listener.onMetadata(metadata);
        }
        else {
            listener.onError();
        }
    }
}
