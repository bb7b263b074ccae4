/*
 * Draws a translucent black circle holding the seconds left, or a cross, and counts down by
 * reposting one Runnable on the view every second. remaining, finished and paused are the shared
 * state. tick decrements and reschedules itself until zero, setDuration restarts the count, pause
 * removes the pending tick, and resume posts a fresh one a full second later. onDraw reads the
 * same fields, so every change ends with invalidate.
 */
package com.talvirio.sdk.ads.videoplay.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round countdown counting whole seconds down from setDuration. Mode 0 shows the seconds left and
 * nothing once finished; mode 1 shows the seconds left, then a close cross. pause and resume hold
 * and continue the count.
 */
public class VideoTimeCountdownView extends View {
    /**
     * One tick per second, in milliseconds.
     */
    private static final long TICK = 1000L;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;
    private int countdownMode = 0;
    private long remaining = 0;
    private boolean finished = false;
    private boolean paused = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after pause or finish neither counts nor reschedules.
            if (paused || finished) {
                return;
            }
            remaining--;
            // Starting from 3, the ticks show 2, then 1; the third tick reaches 0, sets finished
            // and stops rescheduling, three seconds after the start.
            if (remaining <= 0) {
                remaining = 0;
                finished = true;
            } else {
                postDelayed(this, TICK);
            }
            invalidate();
        }
    };

    public VideoTimeCountdownView(Context context) {
        this(context, null);
    }

    public VideoTimeCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // A 19 dp radius converted to pixels, for example 57 px at density 3.
        radius = (int) (19 * density);
        circlePaint.setColor(Color.argb(128, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        // The stroke width matters only for the cross lines, which are drawn with the text paint.
        textPaint.setStrokeWidth(2 * density);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setCountdownMode(int mode) {
        this.countdownMode = mode;
        invalidate();
    }

    /**
     * Starts counting down from the given seconds; 0 or less finishes at once.
     */
    public void setDuration(long seconds) {
        // Drops any pending tick, so a restart never runs two countdowns at once.
        removeCallbacks(tick);
        remaining = Math.max(0, seconds);
        // A zero or negative duration is clamped to 0 and finishes the view without posting a
        // tick.
        finished = remaining == 0;
        // When set while paused, the count waits for resume before it starts.
        if (!finished && !paused) {
            postDelayed(tick, TICK);
        }
        invalidate();
    }

    public boolean isFinished() {
        return finished;
    }

    public void pause() {
        paused = true;
        removeCallbacks(tick);
    }

    public void resume() {
        // A resume without an earlier pause is ignored, so it cannot post a second tick beside a
        // running one.
        if (!paused) {
            return;
        }
        paused = false;
        if (!finished && remaining > 0) {
            removeCallbacks(tick);
            // The next tick comes a full second after resume, however much of the current second
            // had passed before the pause.
            postDelayed(tick, TICK);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a square the size of the diameter. resolveSize lets an exact or at-most size
        // from the parent win.
        int size = radius * 2;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Mode 0 draws nothing once finished, leaving the view blank but still laid out. Any other
        // mode shows the cross instead.
        if (finished && countdownMode == 0) {
            return;
        }
        // The circle radius is capped at half the smaller side, so the circle still fits when the
        // view is measured smaller than twice the radius.
        canvas.drawCircle(cx, cy, Math.min(radius, Math.min(cx, cy)), circlePaint);
        if (finished) {
            // Each cross arm ends a third of the radius from the centre along both axes, so a
            // radius of 57 px gives 19 px.
            float d = radius / 3f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, textPaint);
            canvas.drawLine(cx + d, cy - d, cx - d, cy + d, textPaint);
        } else {
            // Shifting by half of ascent plus descent centres the digits vertically on cy, because
            // ascent is negative.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(remaining), cx, baseline, textPaint);
        }
    }
}
