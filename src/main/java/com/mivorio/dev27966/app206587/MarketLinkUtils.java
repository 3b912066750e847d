/*
 * MARKET fixes the store for this build, and the predicates read it. The link helpers turn a
 * "details?id=" or "developer?id=" sub-link into another store's form. openMarketLink tries the
 * store link, then the web link, and finally shows a toast.
 */
package com.mivorio.dev27966.app206587;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Store links: which store this build links to, and opening a link in it. */
public final class MarketLinkUtils {
    /** This build links to Google Play, so neither the Amazon nor another store's form is used. */
    private static final String MARKET = "google";

    public static boolean isAmazonMarket() {
        // With MARKET set to "google", this and isOtherMarket() both return false.
        return "amazon".equals(MARKET);
    }

    public static boolean isOtherMarket() {
        return !isAmazonMarket() && !"google".equals(MARKET);
    }

    /** "details?id=pkg" gives "android?p=pkg", "developer?id=name" gives "android?s=name", else "". */
    public static String convertToAmazonLink(String subLink) {
        if (subLink.startsWith("details?id=")) {
            // For example, "details?id=com.x" gives "android?p=com.x", and "developer?id=Name"
            // gives "android?s=Name".
            return "android?p=" + subLink.substring("details?id=".length());
        } else if (subLink.startsWith("developer?id=")) {
            return "android?s=" + subLink.substring("developer?id=".length());
        }
        return "";
    }

    /** The app-details link of another store, or null when the link names no app. */
    public static String getOtherMarketLink(Context context, String subLink) {
        return subLink.startsWith("details?id=") ? "market://" + subLink : null;
    }

    /** Opens the store link, else the web link, else shows a toast. */
    public static void openMarketLink(Context context, String marketLink, String webLink) {
        for (String link : new String[]{marketLink, webLink}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // NEW_TASK lets the activity start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                // Stops at the first link that some activity can open.
                return;
            } catch (ActivityNotFoundException e) {
                // try the next link
            }
        }
        // Reached only when neither link could be opened.
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
