package com.mivorio.dev230101.app298737;

/**
 * Hands a live stream's Shoutcast metadata to the activity's track info dialog.
 */
public class UrlListener {
    private final Audio33107 activity;
    private final AudioItem audioItem;

    public UrlListener(Audio33107 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    void onMetadata(ShoutcastMetadata metadata) {
        activity.showShoutcastMetadata(audioItem, metadata);
    }

    /**
     * The stream is remembered as failed, so it is not asked again, and its info is shown
     * without the figures.
     */
    void onError() {
        activity.lastBadUrl = audioItem.uri;
        activity.showShoutcastMetadata(audioItem, ShoutcastMetadata.empty());
    }
}
