package com.mivorio.dev230101.app298737;

import android.widget.Toast;

/**
 * Takes away the loading dialog when a track's info can't be read.
 */
public class AssetErrorRunnable implements Runnable {
    private final Audio33107 activity;
    private final AudioItem audioItem;

    public AssetErrorRunnable(Audio33107 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, activity.getString(R.string.unable_to_read_track_info, audioItem.title), Toast.LENGTH_LONG).show();
    }
}
