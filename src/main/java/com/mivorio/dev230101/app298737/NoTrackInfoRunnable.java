package com.mivorio.dev230101.app298737;

import android.widget.Toast;

/**
 * Takes away the loading dialog when there is no track to show info for.
 */
public class NoTrackInfoRunnable implements Runnable {
    private final Audio33107 activity;

    public NoTrackInfoRunnable(Audio33107 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
