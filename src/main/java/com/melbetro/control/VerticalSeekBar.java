/*
 * Turns a standard SeekBar on its side by swapping width and height during measuring and sizing,
 * rotating the canvas before the superclass draws, and mapping the touch's y position to progress
 * itself. Because the superclass never sees the touches, onTouchEvent reports the start and end of
 * tracking to the listener kept in its own field, and updateProgress makes the superclass place
 * the thumb again.
 */
package com.melbetro.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The map screens' zoom bar: a SeekBar drawn and touched vertically, minimum at the bottom, with
 * updateProgress(int).
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here as well because onTouchEvent never passes touches to the superclass, so it must
     * call the tracking callbacks itself.
     */
    private OnSeekBarChangeListener listener = null;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    /** Sets the progress from code and redraws the thumb at its new place. */
    public synchronized void updateProgress(int progress) {
        setProgress(progress);
        // Running the size logic again makes the superclass recompute the thumb position for the
        // new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped so the superclass lays its track out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back to the view's
        // real orientation.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and moving left by the height makes the superclass's left-to-right
        // drawing run from the bottom upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                updateProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                // Takes the final position and then falls into the cancel case to end tracking.
                updateProgress(progressAt(event.getY()));
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private int progressAt(float y) {
        // After the rotation the left and right paddings lie along the height, so they bound the
        // usable track.
        int height = getHeight() - getPaddingLeft() - getPaddingRight();
        if (height <= 0) return getProgress();
        // With a height of 200, no padding and max 100, a touch at y 50 gives a share of 0.75 and
        // progress 75; touches outside the track are clamped to 0 or max.
        float share = 1f - (y - getPaddingRight()) / height;
        return Math.max(0, Math.min(getMax(), Math.round(share * getMax())));
    }
}
