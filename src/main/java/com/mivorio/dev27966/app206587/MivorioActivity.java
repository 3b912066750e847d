/*
 * Base class that each screen extends. onCreate first calls the subclass's setContentView hook.
 * Then, only when the screen enables it, onCreate installs R.id.toolbar as the action bar, shows
 * Up when a parent is reachable, and posts the primary colour to onToolbarSwatchReady. The boolean
 * and string hooks default to off, null or empty, so a subclass turns each feature on by
 * overriding it. Up finds the parent from getParentClassNamesArray by reflection. onStart logs a
 * page view, and onStop ends the analytics session when the task's root screen finishes.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the {@link #setContentView()} hook, puts the
 * toolbar in place, navigates up to the parent screen and logs the page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Tells whether Up can reach a screen's parent. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * A parent is reachable when the screen names a parent class that exists and the platform
         * supports the theme family ("material" needs API 21).
         */
        public boolean isReachable(Activity activity, String theme) {
            // Checked first: below API 21 a material-themed screen never has a reachable parent,
            // whatever classes it names.
            if ("material".equals(theme) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            // Any other Activity type gives false. For a MivorioActivity the result follows
            // getParentClass, so a list naming only missing classes or the screen itself also
            // gives false.
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // Null by default; onStart passes whatever this returns straight to logPageView.
        return null;
    }

    /** True when the screen wants the status bar tinted with its toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        // Default false keeps the Up arrow hidden even when a parent is named;
        // onOptionsItemSelected still handles the home item either way.
        return false;
    }

    public String[] getParentClassNamesArray() {
        // An empty array makes getParentClass return null, so Up only finishes the screen.
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        // With false, onCreate never looks up R.id.toolbar, so no action bar, Up arrow, status bar
        // tint or swatch callback is set up.
        return false;
    }

    /** A detail screen goes up by closing itself, back to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Sets the screen's content view; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known: color is its background and textColor its
     * foreground, -1 for none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AnalyticsHelper.isEnabled()) {
            com.flurry.android.a.a(getApplicationContext(), new AppLaunchListener());
        }
        // Must run before findViewById below, which can only find the toolbar once the layout is
        // in place.
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null, hence the check before enabling the Up arrow.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Resolved from the theme's colorPrimary. The same colour feeds both the status bar
            // and the callback, whose text colour is always -1 from here.
            final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // Posted, so the screen has finished its own onCreate when the colours arrive.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    // setStatusBarColor exists only from API 21, so older devices skip the tint
                    // but still get the callback.
                    if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(color);
                    }
                    onToolbarSwatchReady(color, -1);
                }
            });
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's options menu. Unless keepIconColors, the action icons take the toolbar's
     * text colour, so dark icons show on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // Looked up directly rather than through isToolbarEnabled, so icons are tinted whenever
        // the layout holds a toolbar view.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!keepIconColors && toolbar != null) {
            int iconColor = ThemeUtils.getForegroundColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own state, so the colour filter does not spread
                    // to other users of the same drawable resource.
                    icon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            // A non-detail screen with a parent starts that parent with CLEAR_TOP, so an existing
            // instance in the back stack comes forward and the screens above it close. A detail
            // screen, or one with no parent, just finishes and returns to whatever lies beneath
            // it.
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs in every home case, so this screen always closes on Up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to a screen logs another page view.
        AnalyticsHelper.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The root screen closing is the app's last screen closing.
        if (isFinishing() && isTaskRoot()) {
            // isFinishing is false for a stop caused by going to the background or being covered,
            // so only a real close of the root screen ends the session.
            AnalyticsHelper.endSession();
        }
    }

    /** The first class named by getParentClassNamesArray that exists and is not this screen. */
    Class<?> getParentClass() {
        // Names are tried in array order. For example, {this screen's class, a missing class, a
        // real parent} returns the real parent.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Skipping the screen's own class keeps Up from restarting the same screen.
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }
}
