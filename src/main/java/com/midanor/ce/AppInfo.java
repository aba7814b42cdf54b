/*
 * Looks up the application's display name, preferring the label's string resource and falling back
 * to the label that the package manager loads.
 */
package com.midanor.ce;

import android.content.Context;

/** The application's name as the manifest gives it. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label, or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application's name: the string {@code nameId} (as {@link #getAppNameId} returns it), or
     * the label the package manager gives when {@code nameId} is not a resource (0 or -1).
     */
    public static String getAppName(Context context, int nameId) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource; -1 is
        // treated the same way.
        if (nameId != 0 && nameId != -1) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
