/*
 * Fires the listener's end-of-page callback at most once per listener. Scroll changes and draws
 * run the same check, which compares the bottom of the visible window (offset plus extent) with
 * the scroll range less a tolerance. Setting a listener clears the flag, so the new listener gets
 * its own single call.
 */
package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.bradavo.yaapmoney.activity.WebviewFragment;

/**
 * WebView that tells its listener once when the bottom of the page has been reached, either by
 * scrolling or because the loaded page fits in the view without scrolling.
 */
public class ScrollDetectWebview extends WebView {

    /** Pixels short of the bottom that still count as the end. */
    private static final int TOLERANCE = 10;

    private WebviewFragment.EndOfFileListener endOfFileListener;

    private boolean endReached;

    public ScrollDetectWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEndOfFileListener(WebviewFragment.EndOfFileListener listener) {
        endOfFileListener = listener;
        endReached = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkEndOfFile();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A page shorter than the view never scrolls; once it has content, a draw is the check.
        if (getContentHeight() > 0) {
            checkEndOfFile();
        }
    }

    private void checkEndOfFile() {
        // Example: with range 2000, extent 800 and offset 1195, the sum 1995 is at least 1990, so
        // a window 5 pixels short of the bottom already counts as the end.
        if (endOfFileListener != null && !endReached
                && computeVerticalScrollOffset() + computeVerticalScrollExtent() >= computeVerticalScrollRange() - TOLERANCE) {
            // Set before the call, so a redraw or scroll caused by the listener cannot fire it
            // twice.
            endReached = true;
            endOfFileListener.OnEndofFileReached();
        }
    }
}
