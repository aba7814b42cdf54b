/*
 * Gives every content screen one shared lifecycle. onCreate sets the subclass's layout, installs
 * the toolbar when one is enabled and found, turns on the Up arrow, and posts onDelayedAdLoad to
 * run after the first layout pass. onPostCreate then reads the theme's primary colour for
 * onToolbarSwatchReady. Subclasses steer all of this through the overridable hooks. Menu taps go
 * through onOptionsItemSelected, which opens About or restarts the first parent screen.
 */
package com.midanor.ce;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's content screens: lays out the subclass's content, puts its toolbar in place of
 * the action bar, adds the About item to the options menu and goes Up to the parent screen named
 * by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Menu id of the About item. */
    protected static final int MENU_ABOUT = Menu.FIRST + 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before the toolbar lookup below, because findViewById finds
        // nothing until the subclass's layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view keeps whatever action bar the theme gives,
            // which may be none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The arrow shows whenever isParentReachable is true, even when getParentClassNamesArray
        // is empty; in that case a tap falls through to the superclass in onOptionsItemSelected.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Ads load once the first layout pass is done.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after finish() has been called, so a screen that is
                // closing skips ad loading.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now; the toolbar colour is the theme's primary
        // colour, and no status bar swatch is known (-1).
        int toolbarColor = -1;
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // A theme without colorPrimary leaves toolbarColor at -1, the same "none" value used for
        // the status bar.
        if (a.hasValue(0)) {
            toolbarColor = a.getColor(0, -1);
        }
        a.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /** Sets the subclass's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decides both whether onCreate shows the Up arrow and whether onOptionsItemSelected tries Up
     * navigation.
     */
    protected boolean isParentReachable() {
        return true;
    }

    /** Class names of the screens that Up goes to, first one first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Called after creation, once the first layout pass is done. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar colour and status bar colour, -1 where none is known. */
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
    }

    protected void setToolbarTitle(int titleId) {
        // Both the activity title and the action bar title are set, so
        // getActivityTitleForAnalytics, which reads getTitle, reports the text the toolbar shows.
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Adds the About item to a menu the subclass has filled.
     *
     * @param showAsAction whether About shows in the toolbar rather than the overflow
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        // CATEGORY_SECONDARY places About after the items the subclass added in the default
        // category.
        MenuItem about = menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, R.string.menu_about);
        about.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The platform callback always keeps About in the overflow; only a subclass calling the
        // three-argument form with true can show it in the toolbar.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent up = new Intent();
                up.setClassName(this, parents[0]);
                // CLEAR_TOP together with SINGLE_TOP brings back an existing parent instance in
                // the task and removes the screens above it, instead of stacking a new copy.
                // finish() also drops this screen when it was not above the parent.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether an activity has a parent screen that Up can go to. */
    public static class ParentChecker {

        /**
         * @param activity the screen asking
         * @param style    the navigation style the screen uses
         * @return true when the first of the screen's parent classes is a class of this app
         */
        public boolean isReachable(Activity activity, String style) {
            // Any other activity has no parent list, so it counts as unreachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // A name that cannot be loaded, or that names a class which is not an Activity,
                // counts as unreachable.
                return Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
