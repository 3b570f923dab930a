/*
 * Measures an image view to fill the full height its parent offers, with a width that keeps the
 * drawable's aspect ratio. The incoming width spec is ignored, and with no drawable the view
 * measures 0 by 0.
 */
package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImageViewFitHeight extends ImageView {
    public ImageViewFitHeight(Context context) {
        super(context);
    }

    public ImageViewFitHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewFitHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        if (getDrawable() != null) {
            System.out.println("heightMeasureSpec: "+heightMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
            // The multiplication happens before the integer division, e.g. a 200 by 100 drawable
            // at a height of 300 px gives 200*300/100 = 600 px wide.
            width = getDrawable().getIntrinsicWidth()*height/getDrawable().getIntrinsicHeight();
            System.out.println("getDrawable().getIntrinsicWidth(): "+getDrawable().getIntrinsicWidth());
            System.out.println("getDrawable().getIntrinsicHeight(): "+getDrawable().getIntrinsicHeight());
            System.out.println("width: "+width);
        }
        setMeasuredDimension(width, height);
    }
}
