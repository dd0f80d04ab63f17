package com.dorlabex.kpop;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout hook, the toolbar (the window's action bar) and its title
 * and Up button, and the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentResolver {

        /** True when the screen names a parent class other than itself that exists in the app. */
        public boolean isReachable(AndromoActivity activity, String flavour) {
            // Entries that are null, empty or name this screen's own class are skipped. The first
            // name that loads as a class counts as a reachable parent.
            String[] names = activity.getParentClassNamesArray();
            if (null != names) {
                for (String name : names) {
                    if (null != name && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                        try {
                            // Only checks that the class exists; nothing is started.
                            Class.forName(name);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not part of this app
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is looked up, because the window's decor is
        // built with the content view.
        setContentView();
        ActionBar actionBar = getActionBar();
        // Null when the theme gives the window no action bar; then nothing is shown or hidden.
        if (null != actionBar) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable is true, and the base class
                // returns false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's colours when a toolbar image gives them. */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    /** Called when an ad that was held back may be loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * String.valueOf turns a missing title into the text "null" rather than a null string.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than starting the parent, and only when a parent is
        // reachable. Otherwise the item goes to the default handling.
        if (android.R.id.home == item.getItemId() && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so screens override onRetainCustomNonConfigurationInstance instead of this method.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
