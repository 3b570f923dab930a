package com.bradavo.yaapmoney.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.bradavo.yaapmoney.widgets.RoundedImageView;

/**
 * Round photo with an optional white ring around it. setRing takes the ring's width in pixels;
 * 0 draws no ring.
 */
public class ImageViewRounded extends RoundedImageView {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int ringWidth;

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRing(int ringWidthPx) {
        ringWidth = ringWidthPx;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(ringWidthPx);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ringWidth > 0) {
            // The stroke is centred on the circle, so the radius is pulled in by half the width
            // to keep the whole ring inside the view.
            float radius = (Math.min(getWidth(), getHeight()) - ringWidth) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
        }
    }
}
