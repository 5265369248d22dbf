package com.mivorio.dev230101.app298737;

import android.content.Context;

/**
 * Looks up the display name of an activity by its index in activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {}

    static String getName(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        if(activityIndex >= 0 && activityIndex < names.length) {
            return names[activityIndex];
        }
        return context.getString(R.string.app_name);
    }
}
