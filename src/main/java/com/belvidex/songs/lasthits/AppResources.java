package com.belvidex.songs.lasthits;

/**
 * Resource tables that the app's views read by index.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleables {
        //0 edges (flags), 1 heightRatio, 2 parentId, 3 widthRatio
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
