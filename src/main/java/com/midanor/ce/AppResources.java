package com.midanor.ce;

/** Resource arrays that views read by index. */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {

        /** Fit flags, height ratio, parent id, width ratio, in that order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
