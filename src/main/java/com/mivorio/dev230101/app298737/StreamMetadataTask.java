package com.mivorio.dev230101.app298737;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class StreamMetadataTask extends AudioInfoTask<String, String[]> {
    private final AssetListener listener;

    public StreamMetadataTask(AssetListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the URL can't be read.
     */
    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that accepts an http URL
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch(RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable data
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
