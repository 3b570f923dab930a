/*
 * Binds the two mobiles, the arrow and the euro image for WalkthroughPage3Fragment. inject fetches
 * each required view by id from the source and assigns it to the target's field, casting arrow and
 * euro to ImageView, and reset nulls all four.
 */
package com.bradavo.yaapmoney.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class WalkthroughPage3Fragment$$ViewInjector {
    /**
     * If any id is missing, binding stops with an error naming the field.
     */
    public static void inject(ButterKnife.Finder finder, final com.bradavo.yaapmoney.fragments.WalkthroughPage3Fragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.left_mobile, "field 'leftMobile'");
        target.leftMobile = view;
        view = finder.findRequiredView(source, R.id.right_mobile, "field 'rightMobile'");
        target.rightMobile = view;
        view = finder.findRequiredView(source, R.id.arrow, "field 'arrow'");
        target.arrow = (ImageView) view;
        view = finder.findRequiredView(source, R.id.euro_money, "field 'euro'");
        target.euro = (ImageView) view;
    }

    public static void reset(com.bradavo.yaapmoney.fragments.WalkthroughPage3Fragment target) {
        target.leftMobile = null;
        target.rightMobile = null;
        target.arrow = null;
        target.euro = null;
    }
}
