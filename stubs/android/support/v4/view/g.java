/*
 * Stand-in for a support library helper known here only by its short name: it shows an
 * indeterminate progress bar in place of a menu item and takes it away again, handing on to the
 * served MenuItemCompat. The progress bar is the layout refresh_progress among the app's merged
 * resources.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class g {
    private g() {}

    /** Takes the progress bar away. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }

    /** Shows the progress bar in place of the item. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.mivorio.dev230101.app298737.R.layout.refresh_progress);
    }
}
