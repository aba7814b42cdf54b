/*
 * Looks up this package's version name through the package manager, falling back to an empty
 * string.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version as the package manager reports it. */
public final class VersionInfo {

    private VersionInfo() {
    }

    /** The version name of this package, or an empty string when it can't be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure maps to the same empty string as a package with no
            // version name.
            return "";
        }
    }
}
