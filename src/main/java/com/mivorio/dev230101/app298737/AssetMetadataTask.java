package com.mivorio.dev230101.app298737;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends AudioInfoTask<AssetFileDescriptor, String[]> {
    private final AssetListener listener;

    public AssetMetadataTask(AssetListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the asset can't be read.
     */
    @Override
    protected String[] doInBackground(AssetFileDescriptor... fileDescriptors) {
        AssetFileDescriptor fileDescriptor = fileDescriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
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
                fileDescriptor.close();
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
