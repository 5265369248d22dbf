package com.mivorio.dev230101.app298737;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch the info for the track info dialog, so the activity can hold and
 * cancel whichever one is running. A cancelled task never reaches its listener.
 */
public abstract class AudioInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Returns the title, artist, album and year tags of the retriever's data source; a missing
     * tag is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Hands the tags read by readTags to the listener, or reports that none could be read.
     */
    static void report(AssetListener listener, String[] tags) {
        if(tags != null) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
        else {
            listener.onError();
        }
    }
}
