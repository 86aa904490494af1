package com.belvidex.songs.lasthits;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content view and its toolbar (the action bar).
 */
public abstract class AndromoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            //The toolbar's colours: the theme's primary colour, and the default text colour (-1)
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onDelayedAdLoad();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasShareItem) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is shown, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
        //No ads of its own: subclasses load their banners
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class NavigationHelper {
        /**
         * Whether the screen has a parent screen to go up to: one of its parent classes that isn't itself.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getSimpleName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
