/*
 * Binds the card and mobile views for WalkthroughPage2Fragment. inject finds each required view by
 * id in the source and stores it on the target, and reset nulls both fields.
 */
package com.bradavo.yaapmoney.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class WalkthroughPage2Fragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.bradavo.yaapmoney.fragments.WalkthroughPage2Fragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.card, "field 'card'");
        target.card = view;
        view = finder.findRequiredView(source, R.id.mobile, "field 'mobile'");
        target.mobile = view;
    }

    public static void reset(com.bradavo.yaapmoney.fragments.WalkthroughPage2Fragment target) {
        target.card = null;
        target.mobile = null;
    }
}
