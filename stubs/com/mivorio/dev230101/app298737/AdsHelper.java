/*
 * Stand-in for the app's ad service, which is not rebuilt here: it loads no ad and leaves the ad
 * container empty and hidden.
 */
package com.mivorio.dev230101.app298737;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdsHelper {
    private AdsHelper() {}

    static void loadAd(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
