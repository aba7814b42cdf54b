// Stand-in for the analytics service, which is not rebuilt here: it keeps the user's opt-in
// state and sends nothing.
package com.midanor.ce;

import android.content.Context;

public final class AnalyticsManager {

    private static boolean enabled;

    private AnalyticsManager() {
    }

    public static void optIn(Context context) {
        enabled = true;
    }

    public static void optOut() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
