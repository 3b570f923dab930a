/*
 * Turns a SeekBar into a slide gesture. onTouchEvent replaces the stock SeekBar handling: it maps
 * each touch x to progress on a 0 to 100 scale and owns the dragging flag. ACTION_DOWN sets that
 * flag, and reaching the end, release or a cancel clears it. startValue and endValue swap with the
 * direction, so the same code serves both sides.
 */
package com.bradavo.yaapmoney.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slide-to-confirm button. The slide must start on the thumb at the start end of the track (the
 * left one with setToRight(true), the right one with false); dragging it to the other end counts
 * as a click (performClick, so an OnClickListener gets it) and puts the thumb back at the start.
 * Released earlier, the thumb slides back. Touches are ignored while disabled.
 */
public class SeekButton extends SeekBar {

    /** Share of the track, at each end, that counts as the thumb's place or as the end. */
    private static final int END_SHARE = 10;

    private boolean toRight = true;

    private boolean dragging;

    public SeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed at 100, so getMax() / END_SHARE gives 10 units of tolerance at each end.
        setMax(100);
        setProgress(startValue());
    }

    public void setToRight(boolean toRight) {
        this.toRight = toRight;
        dragging = false;
        setProgress(startValue());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example with toRight: a press at 8 gives |8 - 0| = 8, which is at most 10, so
                // the drag starts. A press at 40 returns false and the gesture is not taken.
                dragging = Math.abs(value - startValue()) <= getMax() / END_SHARE;
                if (dragging && getParent() != null) {
                    // Keeps a scrolling parent from intercepting the horizontal drag midway.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(dragging);
                return dragging;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                setProgress(value);
                // Within 10 units of the far end counts as done, on a move as well as on up.
                // dragging is cleared first, so later moves of the same gesture return false.
                if (Math.abs(value - endValue()) <= getMax() / END_SHARE) {
                    dragging = false;
                    setPressed(false);
                    setProgress(startValue());
                    performClick();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    release();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                return true;
            default:
                return dragging;
        }
    }

    private void release() {
        dragging = false;
        setPressed(false);
        // The animator drives setProgress through the "progress" property back to the start over
        // 200 ms.
        ObjectAnimator.ofInt(this, "progress", startValue()).setDuration(200).start();
    }

    /** Progress under the x coordinate, 0 at the left end of the track and getMax() at the right. */
    private int valueAt(float x) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            // Before layout there is no track width, so the current progress is kept instead of
            // dividing by zero.
            return getProgress();
        }
        float share = (x - getPaddingLeft()) / available;
        // Clamped to the track. Example: x = 250, left padding 10 and 480 pixels available give
        // (250 - 10) / 480 = 0.5, so progress 50.
        return Math.round(Math.max(0f, Math.min(1f, share)) * getMax());
    }

    private int startValue() {
        return toRight ? 0 : getMax();
    }

    private int endValue() {
        return toRight ? getMax() : 0;
    }
}
