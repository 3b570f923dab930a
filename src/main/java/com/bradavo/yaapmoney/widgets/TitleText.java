package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Section header of the settings screen; the layouts give its text and look.
 */
public class TitleText extends TextView {

    public TitleText(Context context) {
        super(context);
    }

    public TitleText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
