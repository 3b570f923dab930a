/*
 * Binds the hand, mobile, arrow and two coin views for WalkthroughPage4Fragment. inject looks up
 * each required view by id in the source and stores it on the target, with arrow cast to
 * ImageView, and reset sets all five fields back to null.
 */
package com.bradavo.yaapmoney.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class WalkthroughPage4Fragment$$ViewInjector {
    /**
     * A missing id ends binding with an error naming the field it was meant for.
     */
    public static void inject(ButterKnife.Finder finder, final com.bradavo.yaapmoney.fragments.WalkthroughPage4Fragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.hand, "field 'hand'");
        target.hand = view;
        view = finder.findRequiredView(source, R.id.mobile, "field 'mobile'");
        target.mobile = view;
        view = finder.findRequiredView(source, R.id.arrow, "field 'arrow'");
        target.arrow = (ImageView) view;
        view = finder.findRequiredView(source, R.id.coin1, "field 'coin1'");
        target.coin1 = view;
        view = finder.findRequiredView(source, R.id.coin2, "field 'coin2'");
        target.coin2 = view;
    }

    public static void reset(com.bradavo.yaapmoney.fragments.WalkthroughPage4Fragment target) {
        target.hand = null;
        target.mobile = null;
        target.arrow = null;
        target.coin1 = null;
        target.coin2 = null;
    }
}
