/*
 * Reads the build's store setting from resources on every call and builds and opens store links.
 * openLink tries a view intent for the main uri and, when no installed activity can handle it,
 * starts the fallback instead.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. Which store the app is built for is the resource setting
 * {@code R.string.market_store}: "amazon", "alternate", or anything else for Google Play.
 */
public final class MarketLinks {

    private static final String AMAZON = "amazon";
    private static final String ALTERNATE = "alternate";

    private MarketLinks() {
    }

    private static String store() {
        // Not cached: the setting is read again through AndromoApplication's context each time
        // either store check runs.
        return AndromoApplication.getContext().getString(R.string.market_store);
    }

    public static boolean isAmazonStore() {
        return AMAZON.equals(store());
    }

    public static boolean isAlternateStore() {
        return ALTERNATE.equals(store());
    }

    /**
     * The Amazon app id in a Play sublink such as {@code details?id=com.example.app}: the value of
     * its {@code id} parameter, or an empty string when it has none.
     */
    public static String getAmazonId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The alternate store's address for a sublink: the setting's prefix with the sublink added. */
    public static String getAlternateStoreUri(Context context, String sublink) {
        String prefix = context.getString(R.string.market_alternate_store_uri);
        // An empty prefix means no alternate store is configured, and callers get null rather than
        // the bare sublink.
        return prefix.isEmpty() ? null : prefix + sublink;
    }

    /** Opens {@code uri}, or {@code fallbackUri} when nothing handles the first. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = viewIntent(uri);
        // resolveActivity gives null when nothing installed can view the uri, such as a market:
        // link with no store app; the fallback is started without this check.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(fallbackUri);
        }
        context.startActivity(intent);
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because context need not be an Activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
