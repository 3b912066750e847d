/*
 * Opens the launcher Activity000 and checks three things: its list against the string arrays it is
 * built from, the store entry's fallback from store link to web link to toast, and the analytics
 * state at launch. tap finds an entry's row by looking up its class name in the entries array and
 * clicks that row. The titles and entries arrays must therefore stay the same length and in the
 * same order.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Activity000 open() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    private void tap(Activity000 launcher, String className) {
        ListView list = launcher.findViewById(R.id.list);
        // Positions in the entries array are taken to match list rows, which
        // listsEveryEntryWithItsTitle checks.
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_entries);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(className)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the entry is absent, instead of clicking nothing.
        throw new AssertionError("not listed: " + className);
    }

    @Test
    public void listsEveryEntryWithItsTitle() {
        Activity000 launcher = open();
        ListView list = launcher.findViewById(R.id.list);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_entries).length, titles.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
    }

    @Test
    public void storeEntryOpensTheStoreThenTheWebThenToasts() {
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the launcher meets the same failure a device without a matching app would give.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity000 launcher = open();
        // No app answers either link: a toast.
        tap(launcher, Market212780.class.getName());
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // A browser only: the web link.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // The component is registered before its filter, and the filter carries the DEFAULT
        // category because implicit startActivity only matches activities that declare it.
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(new ComponentName("web", "Browser"));
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(new ComponentName("web", "Browser"), web);
        tap(launcher, Market212780.class.getName());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev27966.app206587"), started.getData());

        // A store app: the market link.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "Store"));
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(new ComponentName("store", "Store"), market);
        // With both a browser and a store present, the market link wins, and the final assertNull
        // shows that exactly one activity was started.
        tap(launcher, Market212780.class.getName());
        started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev27966.app206587"), started.getData());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void launchStartsTheAnalyticsSessionAndLogsThePageView() {
        open();
        // Opening the launcher alone must enable analytics; the next checks look for the launch
        // event and for a page view with activity_type Launcher, both carrying the package name.
        assertTrue(AnalyticsHelper.isEnabled());
        assertTrue(com.flurry.android.a.c().contains("app_launch {package_name=com.mivorio.dev27966.app206587}"));
        assertTrue(com.flurry.android.a.c().contains(
                "page_view {activity_type=Launcher, package_name=com.mivorio.dev27966.app206587}"));
    }
}
