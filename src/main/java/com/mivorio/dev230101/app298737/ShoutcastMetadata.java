package com.mivorio.dev230101.app298737;

/**
 * The figures of a Shoutcast server's status page (7.html).
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle;

    /**
     * One shared instance stands for "no metadata"; callers compare by identity.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    private ShoutcastMetadata() {
    }

    /**
     * The page holds one line of seven values:
     * {@code <html><body>currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>}.
     * The song title may itself hold commas. A page without six numbers throws
     * IllegalArgumentException (NumberFormatException included).
     */
    ShoutcastMetadata(String statusPage) {
        String[] values = statusPage.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if(values.length < 7) {
            throw new IllegalArgumentException(statusPage);
        }
        currentListeners = Integer.parseInt(values[0].trim());
        streamStatus = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6];
    }

    /**
     * Never null: "" when there is no song title.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
