/*
 * Opens an app store page for the sublink stored in a string resource. MarketLinkUtils picks the
 * store: Amazon, another market, or Google Play by default.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market212780 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String subLink = res.getString(R.string.Market212780_sublink);
        if (MarketLinkUtils.isAmazonMarket()) {
            String item = MarketLinkUtils.convertToAmazonLink(subLink);
            // An empty conversion means no Amazon item exists, so a toast is shown instead.
            if (item.length() > 0) {
                MarketLinkUtils.openMarketLink(context,
                        "amzn://apps/" + item,
                        "http://www.amazon.com/gp/mas/dl/" + item);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (MarketLinkUtils.isOtherMarket()) {
            String item = MarketLinkUtils.getOtherMarketLink(context,subLink);
            // When there is no link for the other market, nothing is opened and no message is
            // shown.
            if (item != null && !item.equals("")) {
                MarketLinkUtils.openMarketLink(context,
                        item,
                        item);
            }
        } else {
            String url;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                url = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                url = "https://play.google.com/store/apps/" + subLink;
            } else {
                url = "http://play.google.com/store/" + subLink;
            }
            MarketLinkUtils.openMarketLink(context,
                    "market://" + subLink,
                    url);
        }
    }
}
