/*
 * Base screen that fixes the start-up order for every subclass. The subclass sets its layout
 * first. Then, if it asks for a toolbar, the window's action bar is shown and its resolved colours
 * are handed back to the subclass once onCreate has finished. Subclasses also answer abstract
 * questions about their title and type for analytics, whether they are a detail screen, and which
 * screens are their parents. ParentActivityHelper combines getParentClassNamesArray with the
 * package manager to decide whether going up has anywhere to go.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout, then, when the subclass
 * wants a toolbar, uses the theme's action bar as the toolbar and reports its colours through
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView installs the window decor, which holds the action bar, so it must come
        // before getActionBar is read.
        setContentView();
        if (isToolbarEnabled()) {
            final ActionBar actionBar = getActionBar();
            // A theme without an action bar gives null. Then no colours are resolved and
            // onToolbarSwatchReady is not called from here.
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.show();
                // Posted so the subclass has finished onCreate (and built its views) when the
                // colours arrive.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        reportToolbarColors(actionBar);
                    }
                });
            }
        }
    }

    /**
     * Resolves the toolbar's background colour and title text colour from the action bar's style
     * and hands them to onToolbarSwatchReady, -1 for a colour that does not resolve.
     */
    private void reportToolbarColors(ActionBar actionBar) {
        Context barContext = actionBar.getThemedContext();
        // Both colours start at -1 and keep that value for anything the style does not define;
        // onToolbarSwatchReady receives them unchanged.
        int background = -1;
        int titleColor = -1;
        // A result of 0 means the theme names no action bar style, which leaves both colours at
        // -1.
        int barStyle = ThemeUtils.resolveResourceId(barContext, android.R.attr.actionBarStyle);
        if (barStyle != 0) {
            // A widget style laid over the theme turns its items into theme attributes.
            Context styled = ThemeUtils.createThemedContext(barContext, barStyle);
            background = ThemeUtils.resolveColor(styled, android.R.attr.background);
            // The title colour sits one level deeper, in the text style that the bar style names.
            // That style is laid over the bar's context in turn, not over the bar style.
            int titleStyle = ThemeUtils.resolveResourceId(styled, android.R.attr.titleTextStyle);
            if (titleStyle != 0) {
                titleColor = ThemeUtils.resolveColor(
                        ThemeUtils.createThemedContext(barContext, titleStyle),
                        android.R.attr.textColor);
            }
        }
        onToolbarSwatchReady(background, titleColor);
    }

    /**
     * Titles the toolbar (and the window).
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The part of creating the options menu shared by all screens. This app has no items common
     * to its screens, so addCommonItems adds nothing.
     *
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Hands the menu to the framework's own onCreateOptionsMenu, whose result decides whether
        // the menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar is set up, with its background colour and its title text colour
     * (-1 for one that could not be resolved).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * @return the class names of the screens this one can go up to
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentActivityHelper {

        /**
         * @param activity the screen
         * @param style    the navigation style the screen uses; every style goes up the same way
         * @return true when one of the activity's parent class names, other than its own, is an
         * activity declared in this app
         */
        public boolean isReachable(Activity activity, String style) {
            // Only an AndromoActivity can list its parents, so any other activity counts as having
            // none.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                // Empty names and the activity's own class are skipped, so a screen never counts
                // itself as its own parent.
                if (name == null || name.length() == 0
                        || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The lookup by ComponentName succeeds only for an activity declared in this
                    // app's manifest, and the first name that succeeds ends the search.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app
                }
            }
            // Reached for an empty array, or when no listed name is a declared activity.
            return false;
        }
    }
}
