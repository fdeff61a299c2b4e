/*
 * Shared base of the playlist screens. onCreate sets the layout, configures the action bar from
 * the subclass's answers and schedules onDelayedAdLoad one second later. onDestroy removes that
 * task again. onPostCreate reports the theme's primary colour once the controls are inflated. Up
 * in the options menu finds the parent through getParentIntent and restarts it with CLEAR_TOP, and
 * NavigationHelper asks the same method whether a parent exists.
 */
package com.mivorio.dev452380.app456450;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

/**
 * The base of the playlist screens. The app theme gives a window action bar, which serves as the
 * screens' toolbar. onCreate sets the screen's content view before the screen's own onCreate goes
 * on; Up goes to the first parent in getParentClassNamesArray() that resolves to an activity.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before onDelayedAdLoad runs.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Fully-qualified class names of the screens Up may go to, first reachable wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen's controls are inflated, with the toolbar colour for the controls'
     * background and -1 for the text colour, which then comes from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called once, a moment after the screen is created. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow shows only when the subclass reports a reachable parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Runs once; onDestroy removes it if it has not run yet.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Until the screen inflates its controls, R.id.music_controls is a ViewStub.
        if (isToolbarEnabled() && !(findViewById(R.id.music_controls) instanceof ViewStub)) {
            // colorPrimary comes from the activity's theme; -1 leaves the text colour to the
            // toolbar theme.
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task keeps onDelayedAdLoad from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu once it has inflated its menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        // The framework's result decides whether the menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent resolves; otherwise it falls through to the
        // framework.
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // If the parent is already in the task, the screens above it are closed and it
                // comes to the front.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                // This screen finishes too, so Back does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The intent for the first parent class that resolves to an activity, or null. */
    private Intent getParentIntent() {
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                Intent intent = new Intent().setClassName(this, className);
                // Example: for ["a.X", "b.Y"] where only b.Y is declared, b.Y's intent is
                // returned; a null or empty array gives null.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    public static class NavigationHelper {
        /** Whether the activity has a parent screen that Up can go to. */
        public boolean isParentReachable(MivorioActivity activity, String navigationStyle) {
            // True exactly when getParentIntent finds a declared parent.
            return activity.getParentIntent() != null;
        }
    }
}
