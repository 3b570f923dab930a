/*
 * Binds the five views that WalkthroughPage1Fragment uses. inject looks each one up by id in the
 * given source through the finder and stores it in the matching field of the target, and reset
 * sets those fields back to null.
 */
package com.bradavo.yaapmoney.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class WalkthroughPage1Fragment$$ViewInjector {
    /**
     * Every lookup is required, so a missing id stops binding with an error naming the field. Only
     * the two arrows are cast to ImageView; the rest stay plain views.
     */
    public static void inject(ButterKnife.Finder finder, final com.bradavo.yaapmoney.fragments.WalkthroughPage1Fragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.left_arrow, "field 'leftArrow'");
        target.leftArrow = (ImageView) view;
        view = finder.findRequiredView(source, R.id.right_arrow, "field 'rightArrow'");
        target.rightArrow = (ImageView) view;
        view = finder.findRequiredView(source, R.id.inarrows_text, "field 'text'");
        target.text = view;
        view = finder.findRequiredView(source, R.id.right_mobile, "field 'rightMobile'");
        target.rightMobile = view;
        view = finder.findRequiredView(source, R.id.left_mobile, "field 'leftMobile'");
        target.leftMobile = view;
    }

    public static void reset(com.bradavo.yaapmoney.fragments.WalkthroughPage1Fragment target) {
        target.leftArrow = null;
        target.rightArrow = null;
        target.text = null;
        target.rightMobile = null;
        target.leftMobile = null;
    }
}
