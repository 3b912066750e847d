/*
 * Robolectric tests of the ad fallback chain, driven through the static state of FallbackAdManager
 * and AdManager. Each test first pins resetPending and marks networks untried. It then drives a
 * load and checks which networks the chain reached as fallbacks, where currentFallbackIndex ends
 * and what the content slot holds. The last test follows the AdMob and Facebook cut-offs through a
 * pending reset and its end by an interstitial. A test that sets resetPending to true puts it back
 * to false, because the field is static.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A screen-like layout: the content ad slot below the list, as the audio screens hold it. */
    private LinearLayout screenWithAdSlot() {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(new View(activity));
        LinearLayout contentAdLayout = new LinearLayout(activity);
        screen.addView(contentAdLayout);
        // Setting the screen as content attaches the slot to the activity's window before the ad
        // manager sees it.
        activity.setContentView(screen);
        return contentAdLayout;
    }

    /**
     * Clears the marks that a fallback attempt leaves, so a later assertTriedAsFallback shows the
     * attempt happened after this call.
     */
    private static AdNetwork untried(AdNetwork network) {
        network.fallbackListener = null;
        network.isPrimary = true;
        return network;
    }

    private static void assertTriedAsFallback(AdNetwork network) {
        assertTrue(network.fallbackListener instanceof FallbackAdManager);
        assertFalse(network.isPrimary);
    }

    /**
     * An ended chain leaves exactly one child in the slot, the adPlaceholder view, and that
     * placeholder stays empty.
     */
    private static void assertNoAd(LinearLayout contentAdLayout) {
        assertEquals(1, contentAdLayout.getChildCount());
        View slot = contentAdLayout.getChildAt(0);
        assertEquals(R.id.adPlaceholder, slot.getId());
        assertEquals(0, ((ViewGroup) slot).getChildCount());
    }

    @Test
    public void contentAdTriesAdMobThenFacebookAndEndsWithNoAd() {
        // Static state can remain from another test, so the test starts with no reset pending.
        FallbackAdManager.resetPending = false;
        AdNetwork adMob = untried(FallbackAdManager.getFirstNetwork());
        AdNetwork facebook = untried(FallbackAdManager.getThirdNetwork());
        LinearLayout contentAdLayout = screenWithAdSlot();

        AdManager.loadContentAd(activity, contentAdLayout);
        assertTriedAsFallback(adMob);
        assertTriedAsFallback(facebook);
        // Past Facebook's slot 3 no network is left: the chain has ended.
        assertEquals(4, FallbackAdManager.currentFallbackIndex);
        assertNoAd(contentAdLayout);

        // On return to the screen the chain runs again, in place of the old slot.
        untried(adMob);
        // Only AdMob's marks were cleared, so the check below shows that refresh ran the chain
        // again and reached AdMob.
        AdManager.refresh();
        assertTriedAsFallback(adMob);
        assertNoAd(contentAdLayout);

        AdManager.loadContentAd(activity, null);
    }

    @Test
    public void fallbackIndexSkipsAdMobWhileAResetIsPending() {
        FallbackAdManager manager = new FallbackAdManager();
        View unplaced = new View(activity); // no parent: a network is chosen but not loaded
        FallbackAdManager.resetPending = false;
        manager.resetFallbackIndex();
        // From the reset, a load with an unattached view moves the index to 1, a null view leaves
        // it at 1, the next load skips to 3 and the one after to 4, past the last network; two
        // networks count.
        manager.loadNextFallbackNetwork(activity, unplaced);
        assertEquals(1, FallbackAdManager.currentFallbackIndex);
        manager.loadNextFallbackNetwork(activity, null);
        assertEquals(1, FallbackAdManager.currentFallbackIndex);
        manager.loadNextFallbackNetwork(activity, unplaced);
        assertEquals(3, FallbackAdManager.currentFallbackIndex);
        manager.loadNextFallbackNetwork(activity, unplaced);
        assertEquals(4, FallbackAdManager.currentFallbackIndex);
        assertEquals(2, FallbackAdManager.getNetworkCount());

        // With a reset pending only one network counts, and the first load after a reset lands on
        // 3 with this manager as the third network's listener, so AdMob is left out.
        FallbackAdManager.resetPending = true;
        assertEquals(1, FallbackAdManager.getNetworkCount());
        manager.resetFallbackIndex();
        manager.loadNextFallbackNetwork(activity, unplaced);
        assertEquals(3, FallbackAdManager.currentFallbackIndex);
        assertSame(manager, FallbackAdManager.getThirdNetwork().fallbackListener);
        // Restored so that later tests start with no reset pending.
        FallbackAdManager.resetPending = false;
    }

    @Test
    public void aPendingResetLeavesAdMobOutUntilAnInterstitialEndsIt() {
        FallbackAdManager.resetPending = false;
        // With no reset pending, AdMob's share runs to 50 and Facebook's up to 100.
        FallbackAdManager.initAdPercentages();
        assertEquals(50, FallbackAdManager.adMobCutOff);
        assertEquals(100, FallbackAdManager.facebookCutOff);

        FallbackAdManager.resetPending = true;
        // resetCutOffs consumes the pending reset and sets both cut-offs to -1.
        FallbackAdManager.resetCutOffs();
        assertFalse(FallbackAdManager.resetPending);
        assertEquals(-1, FallbackAdManager.adMobCutOff);
        assertEquals(-1, FallbackAdManager.facebookCutOff);

        // While a reset is pending, Facebook takes the whole share from 0.
        FallbackAdManager.resetPending = true;
        FallbackAdManager.initAdPercentages();
        assertEquals(-1, FallbackAdManager.adMobCutOff);
        assertEquals(100, FallbackAdManager.facebookCutOff);

        // Handling an interstitial clears the pending reset and restores the cut-offs of 50 and
        // 100.
        AdManager.onInterstitialHandled();
        assertFalse(FallbackAdManager.resetPending);
        assertEquals(50, FallbackAdManager.adMobCutOff);
        assertEquals(100, FallbackAdManager.facebookCutOff);

        // With no reset pending, the cut-offs stay.
        FallbackAdManager.resetCutOffs();
        assertEquals(50, FallbackAdManager.adMobCutOff);
    }
}
