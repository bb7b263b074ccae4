/*
 * A small-style RatingBar fixed at five stars that the user cannot change; the 0.1 step lets a
 * fractional rating such as 4.3 show as a partly filled star.
 */
package com.talvirio.sdk.ads.nativead.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * The star rating of a native ad: five stars, display only.
 */
public class NoxAdRatingView extends RatingBar {

    public NoxAdRatingView(Context context) {
        this(context, null);
    }

    public NoxAdRatingView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        setStepSize(0.1f);
        setIsIndicator(true);
    }
}
