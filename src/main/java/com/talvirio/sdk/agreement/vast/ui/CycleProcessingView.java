/*
 * Animates a 270-degree white stroke arc by reposting a Runnable on the view and redrawing; the
 * arc turns 8 degrees every 16 ms while loading. stopLoading or detaching from the window ends the
 * loop.
 */
package com.talvirio.sdk.agreement.vast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Spinning arc shown while the video loads; startLoading starts it, stopLoading stops it.
 */
public class CycleProcessingView extends View {
    private static final long FRAME_DELAY = 16L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int size;
    private float angle = 0f;
    private boolean loading = false;

    private final Runnable spin = new Runnable() {
        @Override
        public void run() {
            if (!loading) {
                return;
            }
            // Example: a full turn takes 45 steps, about 0.72 s, and the modulo keeps angle within
            // 0 to 360.
            angle = (angle + 8f) % 360f;
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public CycleProcessingView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (40 * density);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
    }

    public void startLoading() {
        // The guard keeps a second call from posting another loop, which would double the spin
        // speed.
        if (loading) {
            return;
        }
        loading = true;
        post(spin);
    }

    public void stopLoading() {
        loading = false;
        removeCallbacks(spin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the reposting once the view leaves the window.
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the outer half of the stroke inside the view bounds.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270f, false, paint);
    }
}
