/*
 * Shows a RingDrawable built from the view's RingView attributes, either as the image or, when the
 * as-background attribute is set, as the background. The ring's animation stops when the view
 * leaves its window and starts again when the view comes back, and a field remembers between the
 * two calls whether it was turning.
 */
package com.bradavo.yaapmoney.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bradavo.yaapmoney.R;

public class RingView extends ImageView {

    /** Whether the ring was turning when the view left its window. */
    private boolean ringTurning;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor builds the ring from the attributes.
        initFromAttrs(context, attrs, 0);
    }

    public RingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initFromAttrs(Context context, AttributeSet attrs,
                               int defStyle) {

        if (attrs != null) {
            TypedArray t = context.obtainStyledAttributes(attrs,
                    R.styleable.RingView);
            // RingDrawable reads the same attrs again for its own fields; this view only reads
            // where to place the drawable.
            boolean asBackground = t.getBoolean(R.styleable.RingView_ring5AsBackground, false);
            if (asBackground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(new RingDrawable(context, attrs, isInEditMode()));
                } else {
                    setBackgroundDrawable(new RingDrawable(context, attrs, isInEditMode()));
                }
            } else {
                setImageDrawable(new RingDrawable(context, attrs, isInEditMode()));
            }
            t.recycle();
        } else
            setImageDrawable(new RingDrawable(context, attrs, isInEditMode()));
    }

    /**
     * The background is checked first, so a ring set as background wins over the image drawable;
     * null when neither is a RingDrawable.
     */
    private RingDrawable ring() {
        return getBackground() instanceof RingDrawable ? (RingDrawable) getBackground()
                : getDrawable() instanceof RingDrawable ? (RingDrawable) getDrawable() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // True only if a running ring was stopped at the last detach.
        if (ringTurning) {
            ring().start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // An endless turn would keep the drawable and this view alive: it stops while the view is
        // off its window.
        RingDrawable ring = ring();
        // Recorded before stopping, because stop makes isRunning return false.
        ringTurning = ring != null && ring.isRunning();
        if (ringTurning) {
            ring.stop();
        }
        super.onDetachedFromWindow();
    }

}
