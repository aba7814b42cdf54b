/*
 * Opens the store listing named by the Market215548_sublink resource, choosing by store (Amazon,
 * an alternate store, or else Google Play) and passing MarketLinks.openLink an app URI and a web
 * URI.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market215548 {

	public void runIntent(Context context) {
		Resources res = context.getApplicationContext().getResources();
		String id = res.getString(R.string.Market215548_sublink);
		if (MarketLinks.isAmazonStore()) {
			String amazonID = MarketLinks.getAmazonId(id);
			// An empty Amazon id leaves nothing to link to, so only a short toast is shown.
			if (amazonID.length() > 0) {
				MarketLinks.openLink(context, "amzn://apps/"
						+ amazonID, "http://www.amazon.com/gp/mas/dl/"
						+ amazonID);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isAlternateStore()) {
			String uri = MarketLinks.getAlternateStoreUri(
					context, id);
			if (uri != null && !uri.equals("")) {
				MarketLinks.openLink(
						context, uri, uri);
			}
		} else {
			String webUri = null;
			if (id.startsWith("details?") || id.startsWith("developer?")) {
				webUri = "http://play.google.com/store/apps/" + id;
			} else if (id.startsWith("dev?")) {
				webUri = "https://play.google.com/store/apps/" + id;
			} else {
				webUri = "http://play.google.com/store/" + id;
			}
			MarketLinks.openLink(context, "market://" + id, webUri);
		}
	}
}
