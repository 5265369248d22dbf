package com.mivorio.dev230101.app298737;

/**
 * The app has no download setting, so downloads are allowed whenever a network is connected.
 */
final class DownloadPolicy {

    static boolean isDownloadAllowed() {
        return NetworkChecker.isAvailable();
    }
}
