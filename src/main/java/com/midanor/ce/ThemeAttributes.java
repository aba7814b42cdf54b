/*
 * Resolves theme attributes of a context to resource ids or colours, wraps a context in another
 * style, and derives a dimmed colour for disabled controls from the theme's disabled alpha. Each
 * method reads afresh from the given context's theme, so passing it a context from
 * getThemedContext gives that style's values.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource id that theme attribute {@code attr} points at, or 0 when it is unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final resource. A false return means the
        // theme does not define the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** {@code context} with the style {@code themeResId} laid over its theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of theme attribute {@code attr}, or 0 (transparent) when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        // A one-attribute array, recycled in finally because TypedArrays are pooled and must be
        // handed back.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The primary text colour of a themed context: what is drawn on its background. */
    public static int getForegroundColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * {@code activeColor} faded by the themed context's disabled alpha, for controls that are
     * switched off.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            // Falls back to 0.5 when the theme has no disabledAlpha.
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // Only alpha is scaled: an opaque colour (alpha 255) with disabledAlpha 0.5 gets
        // round(127.5) = 128, while red, green and blue stay as they are.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
