/*
 * Draws a ring stroke colored by a sweep gradient around the ring's center, and can spin that
 * gradient without end. The paint and gradient exist only once bounds are known: setBounds
 * computes the stroke rectangle and calls initPaint. Every color or width setter rebuilds the
 * paint from the stored fields, so setters called before setBounds only store their values. start
 * runs a ValueAnimator whose updates rotate the shader's local matrix, and stop ends it and clears
 * that rotation.
 */
package com.bradavo.yaapmoney.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.bradavo.yaapmoney.R;

public class RingDrawable extends Drawable implements Animatable {

    private static final float DEFAULT_WIDTH = 3;

    private static final int DEFAULT_START_COLOR = 0xffff0000;

    private static final float DEFAULT_GRADIENT_PERCENT = 0.5f;

    private static final boolean DEFAULT_ANIMATE = false;

    private int startColor = DEFAULT_START_COLOR;

    /**
     * Matches the start color by default, which gives a solid ring.
     */
    private int endColor = startColor;

    private float width = DEFAULT_WIDTH;

    private boolean animated = DEFAULT_ANIMATE;

    /**
     * Fraction of the turn at which endColor is reached; past that point the sweep gradient holds
     * endColor.
     */
    private float gradPercent = DEFAULT_GRADIENT_PERCENT;

    /**
     * Null until the first setBounds, which is why draw, setAlpha and setColorFilter check it.
     */
    private Paint drawPaint;

    private RectF outterRect;

    /**
     * Stored so that a paint rebuilt by initPaint keeps the last alpha.
     */
    int alpha = 255;

    private ColorFilter cf;

    private Animator animator = null;

    private boolean paddingEnabled;

    private Matrix rotateMatrix = new Matrix();

    private boolean inEditMode;

    public RingDrawable() {

    }

    /**
     * The end color falls back to the start color read just before it, so these two reads must
     * stay in this order.
     */
    public RingDrawable(Context ctxt, AttributeSet attrs, boolean isInEditMode) {
        inEditMode = isInEditMode;
        TypedArray t = ctxt.obtainStyledAttributes(attrs,
                R.styleable.RingView);
        startColor = t.getColor(R.styleable.RingView_ring1StartColor, DEFAULT_START_COLOR);
        endColor = t.getColor(R.styleable.RingView_ring2EndColor, startColor);
        gradPercent = t.getFloat(R.styleable.RingView_ring4GradientPercent,
                DEFAULT_GRADIENT_PERCENT);
        animated = t.getBoolean(R.styleable.RingView_ring3Animate,
                DEFAULT_ANIMATE);
        width = t.getDimension(R.styleable.RingView_ring0Width,
                DEFAULT_WIDTH);
        // The attribute turns padding off, so its value is inverted.
        paddingEnabled = !t.getBoolean(R.styleable.RingView_ring6NoPadding, false);
        t.recycle();

        // This can run before any bounds exist; setRotation ignores updates until setBounds has
        // set the rectangle.
        if (animated) {
            start();
        }

        rotateMatrix = new Matrix();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The width is cut to whole pixels, e.g. 7.5 px gives 7 on every side; the return value
        // tells whether the ring asks for that padding.
        int wi = (int) width;
        padding.set(wi, wi, wi, wi);
        return paddingEnabled;
    }

    public void setColor(int color) {
        startColor = endColor=color;
        initPaint();
        invalidateSelf();
    }

    public void setColors(int startColor, int endColor, float transitionPercent) {
        this.startColor=startColor;
        this.endColor=endColor;
        this.gradPercent=transitionPercent;
        initPaint();
        invalidateSelf();
    }

    /**
     * The width in pixels changes the stroke at once, but the inset rectangle only changes at the
     * next setBounds.
     */
    public void setRingWidth(float widthPix) {
        this.width=widthPix;
        Log.d("BORRAME", "Setting ring width to: "+widthPix);
        initPaint();
        invalidateSelf();
    }

    public void enablePadding(boolean enable){
        this.paddingEnabled=enable;
    }

    private void initPaint() {
        if (outterRect != null) {
            SweepGradient grad;
            // In edit mode the positions are null, so the two colors spread evenly over the whole
            // circle whatever gradPercent is.
            if (!inEditMode) {
                grad = new SweepGradient(outterRect.centerX(),
                        outterRect.centerY(),
                        new int[]{startColor, endColor},
                        new float[]{0, gradPercent});
            } else {
                grad = new SweepGradient(outterRect.centerX(),
                        outterRect.centerY(),
                        new int[]{startColor, endColor},
                        null);
            }
            // A fresh shader has no local matrix, so the ring shows unrotated until the next
            // animator update; the color filter and alpha are applied again so they survive the
            // rebuild.
            drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setShader(grad);
            drawPaint.setStrokeWidth(width);
            drawPaint.setStyle(Paint.Style.STROKE);
            if (cf != null) {
                drawPaint.setColorFilter(cf);
            }
            drawPaint.setAlpha(alpha);
        }
    }

    public void draw(Canvas canvas) {
        if (drawPaint != null) {
            // A 360 degree arc in the inset rectangle draws a full circle, centered on the stroke.
            canvas.drawArc(outterRect, 0, 360, false, drawPaint);
        }
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (drawPaint != null) {
            drawPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter cf) {
        this.cf = cf;
        if (drawPaint != null) {
            drawPaint.setColorFilter(this.cf);
            invalidateSelf();
        }
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Inset by half the stroke so the stroke's outer edge meets the bounds, e.g. bounds 0 to
        // 100 with a width of 10 give an arc rectangle from 5 to 95.
        outterRect = new RectF(
                left + width / 2, top + width / 2,
                right - width / 2, bottom - width / 2);
        initPaint();
    }

    @Override
    public void start() {
        // While an animator exists, further start calls do nothing.
        if (animator == null) {
            // -90 to 270 is one full turn that starts at the top. With infinite repeats and a
            // decelerating interpolator, each one-second turn slows toward its end and then begins
            // again at -90.
            animator = ValueAnimator.ofFloat(-90, 270);
            ((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    setRotation((Float) valueAnimator.getAnimatedValue());
                }
            });
            animator.setDuration(1000);
            ((ValueAnimator) animator).setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    private void setRotation(float rotation) {
        if (outterRect != null) {
            // Rotates around the ring's center so the gradient spins in place while the ring stays
            // still.
            rotateMatrix.setRotate(rotation, outterRect.centerX(), outterRect.centerY());
            if (drawPaint != null) {
                Shader paintShader = drawPaint.getShader();
                paintShader.setLocalMatrix(rotateMatrix);
                invalidateSelf();
            }
        }
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.end();
            animator = null;
            if (drawPaint != null) {
                Shader paintShader = drawPaint.getShader();
                // A null local matrix returns the gradient to its unrotated position.
                paintShader.setLocalMatrix(null);
                invalidateSelf();
            }
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        // Running means an animator exists; stop clears it, so a later start builds a new one.
        return animator != null;
    }
}
