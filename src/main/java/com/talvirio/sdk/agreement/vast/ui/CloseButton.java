/*
 * Draws a half-transparent black disc with a white cross and asks for a 32 dp square unless the
 * parent imposes another size.
 */
package com.talvirio.sdk.agreement.vast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Round close button with a cross, 32 dp square.
 */
public class CloseButton extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public CloseButton(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (32 * density);
        circlePaint.setColor(Color.argb(128, 0, 0, 0));
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStrokeWidth(2 * density);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 32 dp wish unless the parent's spec is exact or smaller.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The disc fits the smaller side, and each cross arm reaches r/2.5 from the center;
        // example at density 2: 64 px, r 32, d 12.8.
        float r = Math.min(w, h) / 2f;
        canvas.drawCircle(w / 2f, h / 2f, r, circlePaint);
        float d = r / 2.5f;
        canvas.drawLine(w / 2f - d, h / 2f - d, w / 2f + d, h / 2f + d, crossPaint);
        canvas.drawLine(w / 2f + d, h / 2f - d, w / 2f - d, h / 2f + d, crossPaint);
    }
}
