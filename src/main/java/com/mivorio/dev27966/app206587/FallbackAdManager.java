/*
 * Picks which ad network fills an ad slot. It splits 100 percentage points among the networks that
 * take part and keeps running cut-off totals for them. On each loadNextFallbackNetwork call it
 * moves an index through numbered network slots, lazily creates the network for the matched slot,
 * and loads its ad into a layout swapped in for the given view. All state is static, so every
 * instance shares one fallback index, one set of network instances, and the resetPending flag,
 * which drops the first network from the count, the split and the scan. Activity lifecycle events
 * go to whichever networks exist, and resetCutOffs clears the flag so the next initAdPercentages
 * call can rebuild the cut-offs.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager implements FallbackListener {

    // region static initializer block
    static {
        leadBoltEnabled = false;
        adsEnabled = true;
        // -1 marks a value not computed yet; initAdPercentages re-splits whenever the shares that
        // take part don't add up to 100, which these starting values never do.
        adMobPercentage = -1;
        aerServPercentage = -1;
        facebookPercentage = -1;
        millennialMediaPercentage = -1;
        javascriptAdPercentage = -1;
        staticAdPercentage = -1;
        leadBoltPercentage = -1;
        amazonPercentage = -1;
        startAppPercentage = -1;
        airpushPercentage = -1;
        airpush360Percentage = -1;
        adMobCutOff = -1;
        aerServCutOff = -1;
        facebookCutOff = -1;
        millennialMediaCutOff = -1;
        javascriptAdCutOff = -1;
        leadBoltCutOff = -1;
        amazonCutOff = -1;
        startAppCutOff = -1;
        airpushCutOff = -1;
        airpush360CutOff = -1;
        staticAdCutOff = -1;
        percentagesInitialized = false;
        // leadBoltEnabled is assigned above, before this call, so the count sees false;
        // resetPending still holds its default false, so the count is 2 and maxFallbackIndex
        // becomes max(2, 9) = 9.
        int networkCount = getNetworkCount();
        int defaultMax = 9;
        maxFallbackIndex = (networkCount > defaultMax ? networkCount : defaultMax);
    }
    // endregion

    // region static final fields
    static final boolean adsEnabled;
    static final boolean leadBoltEnabled;
    // endregion

    // region static non-final fields
    static int adMobCutOff;
    /**
     * Cut-offs for the networks that take part in the split, readable by other classes in the
     * package; the remaining cut-offs are private.
     */
    static int facebookCutOff;
    static int leadBoltCutOff;
    /**
     * While true, the first network is left out of getNetworkCount, the percentage split, the
     * cut-offs and the fallback scan; in this class only resetCutOffs clears it.
     */
    static boolean resetPending;
    /**
     * Last slot tried by loadNextFallbackNetwork, where 0 means the next scan starts at slot 1;
     * being static, every FallbackAdManager instance advances this same counter.
     */
    static int currentFallbackIndex;
    // endregion

    // region private static fields
    private static boolean percentagesInitialized;
    private static int adMobPercentage,
            aerServPercentage,
            facebookPercentage,
            millennialMediaPercentage,
            javascriptAdPercentage,
            leadBoltPercentage,
            amazonPercentage,
            startAppPercentage,
            airpushPercentage,
            airpush360Percentage,
            staticAdPercentage;
    private static int aerServCutOff,
            millennialMediaCutOff,
            javascriptAdCutOff,
            amazonCutOff,
            startAppCutOff,
            airpushCutOff,
            airpush360CutOff,
            staticAdCutOff;
    /**
     * Highest slot number the fallback scan visits, fixed once in the static block at no less than
     * 9.
     */
    private static final int maxFallbackIndex;

    // endregion

    // region static instances
    private static AdMobAd firstNetwork;
    /**
     * Each network stays null until its getter creates it, and the lifecycle methods skip the null
     * ones.
     */
    private static AerServAd secondNetwork;
    private static MillennialMediaAd fourthNetwork;
    private static AmazonAd sixthNetwork;
    private static StartAppAd seventhNetwork;
    private static AirpushAd eighthNetwork;
    private static Airpush360Ad ninthNetwork;
    private static StaticAd tenthNetwork;
    private static LeadBoltAd lastNetwork;
    private static JavascriptAd fifthNetwork;
    private static FacebookAd thirdNetwork;
    // endregion

    // region static methods

    static void initAdPercentages() {
        // Re-splits 100 points only when the current shares don't sum to 100. Each network gets
        // max / networkCount, and the leftover max % networkCount goes to the first share
        // assigned. With 2 networks, adMobPercentage and facebookPercentage become 50 each. With
        // resetPending set the count is 1 and facebookPercentage gets 100. Shares of 50 and 100
        // left from a reset sum to 150 once the flag is cleared, so the next call restores 50 and
        // 50.
        final int networkCount = getNetworkCount();
        final int max = 100;
        // AdMob takes no share while a reset is pending
        if ((!resetPending ? adMobPercentage : 0) + facebookPercentage +
                (leadBoltEnabled ? leadBoltPercentage : 0) != max
                && networkCount > 0) {
            // The networkCount > 0 test above keeps this from dividing by zero; a count of 3 would
            // give remainder 1 and value 33, so the shares come to 34 + 33 + 33 = 100.
            int remainder = max % networkCount;
            int value = (networkCount == 1 ? max : max / networkCount);

            // The remainder goes to the first network when it takes part, and is then zeroed so it
            // is added only once; during a pending reset it falls through to facebookPercentage
            // instead.
            if (!resetPending) {
                adMobPercentage = value + remainder;
                remainder = 0;
            }
            facebookPercentage = value + remainder;
            if (leadBoltEnabled) {
                leadBoltPercentage = value + 0;
            }
        }
        // Cut-offs are rebuilt only while percentagesInitialized is false, which resetCutOffs
        // restores. They are running totals: with 50/50, adMobCutOff is 50 and facebookCutOff 100.
        // With resetPending set, cutOff starts at 0, so facebookCutOff is 100 and adMobCutOff
        // keeps its old value.
        if (!percentagesInitialized) {
            int cutOff = 0;
            if (!resetPending) {
                adMobCutOff = 0 + adMobPercentage;
                cutOff = adMobPercentage;
            }
            facebookCutOff = cutOff + facebookPercentage;
            if (leadBoltEnabled) {
                leadBoltCutOff = facebookCutOff + leadBoltPercentage;
            }

            new StringBuilder().append("initAdPercentages mAdMobPercentage: ").append(adMobPercentage);
            new StringBuilder().append("initAdPercentages mAerServPercentage: ").append(aerServPercentage);
            new StringBuilder().append("initAdPercentages mFacebookPercentage: ").append(facebookPercentage);
            new StringBuilder().append("initAdPercentages mMillennialMediaPercentage: ").append(millennialMediaPercentage);
            new StringBuilder().append("initAdPercentages mJavascriptAdPercentage: ").append(javascriptAdPercentage);
            new StringBuilder().append("initAdPercentages mLeadBoltPercentage: ").append(leadBoltPercentage);
            new StringBuilder().append("initAdPercentages mAmazonPercentage: ").append(amazonPercentage);
            new StringBuilder().append("initAdPercentages mStartAppPercentage: ").append(startAppPercentage);
            new StringBuilder().append("initAdPercentages mAirpushPercentage: ").append(airpushPercentage);
            new StringBuilder().append("initAdPercentages mAirpush360Percentage: ").append(airpush360Percentage);
            new StringBuilder().append("initAdPercentages mStaticAdPercentage: ").append(staticAdPercentage);
            new StringBuilder().append("initAdPercentages mAdMobCutOff: ").append(adMobCutOff);
            new StringBuilder().append("initAdPercentages mAerServCutOff: ").append(aerServCutOff);
            new StringBuilder().append("initAdPercentages mFacebookCutOff: ").append(facebookCutOff);
            new StringBuilder().append("initAdPercentages mMillennialMediaCutOff: ").append(millennialMediaCutOff);
            new StringBuilder().append("initAdPercentages mJavascriptAdCutOff: ").append(javascriptAdCutOff);
            new StringBuilder().append("initAdPercentages mLeadBoltCutOff: ").append(leadBoltCutOff);
            new StringBuilder().append("initAdPercentages mAmazonCutOff: ").append(amazonCutOff);
            new StringBuilder().append("initAdPercentages mStartAppCutOff: ").append(startAppCutOff);
            new StringBuilder().append("initAdPercentages mAirpushCutOff: ").append(airpushCutOff);
            new StringBuilder().append("initAdPercentages mAirpush360CutOff: ").append(airpush360CutOff);
            new StringBuilder().append("initAdPercentages mStaticAdCutOff: ").append(staticAdCutOff);
        }
    }

    static void onStart() {
    }

    static void onStop() {
    }

    /**
     * Passes the activity to each network created so far. onActivityPaused and onActivityDestroyed
     * below follow the same pattern, skipping networks that were never requested.
     */
    static void onActivityCreated(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onActivityCreated(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onActivityCreated(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onActivityCreated(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onActivityCreated(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onActivityCreated(activity);
        }
        if (lastNetwork != null) {
            lastNetwork.onActivityCreated(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onActivityCreated(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onActivityCreated(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onActivityCreated(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onActivityCreated(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onActivityCreated(activity);
        }
    }

    static void onActivityPaused(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onActivityPaused(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onActivityPaused(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onActivityPaused(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onActivityPaused(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onActivityPaused(activity);
        }
        if (lastNetwork != null) {
            lastNetwork.onActivityPaused(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onActivityPaused(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onActivityPaused(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onActivityPaused(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onActivityPaused(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onActivityPaused(activity);
        }
    }

    static void onActivityDestroyed(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onActivityDestroyed(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onActivityDestroyed(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onActivityDestroyed(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onActivityDestroyed(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onActivityDestroyed(activity);
        }
        if (lastNetwork != null) {
            lastNetwork.onActivityDestroyed(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onActivityDestroyed(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onActivityDestroyed(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onActivityDestroyed(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onActivityDestroyed(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onActivityDestroyed(activity);
        }
    }

    static void onRestart() {
    }

    public static int getNetworkCount() {
        // Counts 1 for the first network unless resetPending, 1 for facebook, and 1 more when
        // leadBoltEnabled; with leadBoltEnabled set false in the static block, this gives 2
        // normally and 1 during a pending reset.
        int count = (!resetPending ? 1 : 0) + 1;

        return leadBoltEnabled ? count + 1 : count;
    }

    // endregion

    // region static helpers

    static AdNetwork getLastNetwork() {
        // Creates the instance on first request and returns the same one afterwards; keeping it in
        // the static field is what lets the lifecycle methods reach it.
        if (lastNetwork == null) {
            lastNetwork = new LeadBoltAd();
        }

        return lastNetwork;
    }

    static AdNetwork getFirstNetwork() {
        // Same lazy, single-instance pattern as getLastNetwork.
        if (firstNetwork == null) {
            firstNetwork = new AdMobAd();
        }

        return firstNetwork;
    }

    static AdNetwork getThirdNetwork() {
        if (thirdNetwork == null) {
            thirdNetwork = new FacebookAd("YOUR_PLACEMENT_ID");
        }

        return thirdNetwork;
    }

    static void resetCutOffs() {
        // Only a pending reset sets every cut-off back to -1 and clears percentagesInitialized, so
        // the next initAdPercentages rebuilds them with the first network counted again.
        // Percentages are left as they are, and the flag is cleared whether or not it was set.
        if (resetPending) {
            percentagesInitialized = false;
            adMobCutOff = -1;
            aerServCutOff = -1;
            facebookCutOff = -1;
            millennialMediaCutOff = -1;
            javascriptAdCutOff = -1;
            leadBoltCutOff = -1;
            amazonCutOff = -1;
            startAppCutOff = -1;
            airpushCutOff = -1;
            airpush360CutOff = -1;
            staticAdCutOff = -1;
        }
        resetPending = false;
    }
    // endregion

    @Override
    public void resetFallbackIndex() {
        // Setting the index to 0 makes the next loadNextFallbackNetwork scan begin at slot 1.
        new StringBuilder().append("resetting mCurrentFallbackIndex from ")
                .append(currentFallbackIndex).append(" to 0");
        currentFallbackIndex = 0;
    }

    /**
     * Finds the next slot after currentFallbackIndex that has a network, up to maxFallbackIndex,
     * and loads that network's ad in place of view. Slot 1 is the first network unless
     * resetPending, and slot 3 is the third. A null view leaves the index untouched.
     */
    @Override
    public void loadNextFallbackNetwork(Activity activity, View view) {
        if (view != null) {
            AdNetwork fallbackNetwork = null;
            new StringBuilder().append("getNextFallbackNetwork - mCurrentFallbackIndex is: ")
                    .append(currentFallbackIndex);
            int nextIndex = currentFallbackIndex;
            final int FIRST_INDEX = 1;

            new StringBuilder().append("getNextFallbackNetwork starting from: ").append(nextIndex + 1);
            // The index moves before the scan, so a call that finds nothing still moves past the
            // slot it tried. Trace from 0: slot 1 matches and the index becomes 1. The next call
            // scans 2..9 and stops at 3. The call after that scans 4..9, finds nothing, and leaves
            // the index at 4 with no ad loaded.
            currentFallbackIndex = nextIndex + 1;
            for (int i = nextIndex + 1; i <= maxFallbackIndex; i++) {
                // With resetPending set, slot 1 is passed over, so a scan starting from index 0
                // lands on slot 3.
                if (!resetPending && i == FIRST_INDEX) {
                    currentFallbackIndex = i;
                    fallbackNetwork = getFirstNetwork();
                    break;
                }

                if (i == 3) {
                    currentFallbackIndex = 3;
                    fallbackNetwork = getThirdNetwork();
                    break;
                }

                if (leadBoltEnabled && i == -1) {
                    currentFallbackIndex = -1;
                    fallbackNetwork = getLastNetwork();
                    break;
                }
            }

            // Marks the chosen network as a fallback rather than the primary and makes this
            // manager its listener.
            if (fallbackNetwork != null) {
                fallbackNetwork.fallbackListener = this;
                fallbackNetwork.isPrimary = false;
            }

            if (fallbackNetwork != null) {
                // The network's layout takes view's place in its parent. If replaceWithLayout
                // returns null (no parent or no inflater), no ad is loaded, though the index has
                // already moved.
                View adPlacementView = ViewUtils.replaceWithLayout(
                        view, fallbackNetwork.getLayoutId());

                if (adPlacementView != null) {
                    fallbackNetwork.loadAd(activity, adPlacementView);
                }
            }
        }
    }
}
