// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
package com.midanor.ce;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would start the ad service; does nothing. */
    public static void load() {
    }

    /** Would put a content ad in {@code layout}; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the shown ads; does nothing. */
    public static void refreshAds() {
    }
}
