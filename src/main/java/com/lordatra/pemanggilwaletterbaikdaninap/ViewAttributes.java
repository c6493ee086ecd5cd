package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * Attribute arrays read by the app's custom views.
 */
public final class ViewAttributes {

    public static final class StyleableAttributes {
        /**
         * adjust, heightRatio, referenceView, widthRatio: the indices AspectRatioImageView reads.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
