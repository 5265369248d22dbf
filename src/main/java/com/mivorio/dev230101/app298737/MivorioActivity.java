package com.mivorio.dev230101.app298737;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Subclasses supply their layout through setContentView() and tune the
 * toolbar and navigation through the hooks below.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether the up button is shown. An activity has a parent when its class stands after
     * the first entry of its parent class names; the style names the kind of up navigation.
     */
    static class NavigationHelper {
        boolean canNavigateUp(Activity activity, String style) {
            return getParentClassName(activity) != null;
        }

        String getParentClassName(Activity activity) {
            if(!(activity instanceof MivorioActivity)) {
                return null;
            }
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            String appPrefix = activity.getPackageName() + ".";
            for(int index = 1; classNames != null && index < classNames.length; index++) {
                if(activity.getClass().getName().equals(appPrefix + classNames[index])) {
                    return appPrefix + classNames[index - 1];
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if(isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu of a subclass that has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        String parentClassName = new NavigationHelper().getParentClassName(this);
        if(parentClassName == null) {
            return false;
        }
        Intent upIntent = new Intent();
        upIntent.setClassName(this, parentClassName);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
        finish();
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }
}
