/*
 * A TextView subclass with only the inflation constructor, so layouts can name it as its own type.
 */
package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Section header of the settings screen; the layouts give its text and look.
 */
public class TitleText extends TextView {

    public TitleText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
