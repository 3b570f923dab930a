/*
 * Adds setText(String, boolean), which sets the text and, on API 26 and later, switches
 * justification between inter-word and none. Earlier systems get only the text, since
 * setJustificationMode is not there.
 */
package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can justify its paragraphs. Justification needs API 26; older systems show the
 * text left-aligned. The inherited setText methods are left as they are.
 */
public class TextViewEx extends TextView {

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text, boolean justify) {
        super.setText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
    }
}
