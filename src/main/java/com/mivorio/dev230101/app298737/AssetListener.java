package com.mivorio.dev230101.app298737;

/**
 * Hands a track's tags to the activity's track info dialog. Called on the main thread.
 */
public class AssetListener {
    private final Audio33107 activity;
    private final AudioItem audioItem;

    public AssetListener(Audio33107 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Without a title tag the item's title is shown. Other missing tags leave their rows hidden.
     */
    void onTrackInfo(String title, String artist, String album, String year) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(3);

        activity.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    void onError() {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        new AssetErrorRunnable(activity, audioItem).run();
    }
}
