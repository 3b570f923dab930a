/*
 * Builds state-dependent backgrounds and spinning ring drawables, with ring widths scaled by the
 * screen density of the given Resources. The selector methods combine two fixed drawables and a
 * ring spinner into a StateListDrawable. Every spinner comes from one private factory that scales
 * its width, sets a sweep gradient and starts the rotation at once. The static setBackground calls
 * whichever background method the running API level offers.
 */
package com.bradavo.yaapmoney.utils;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.widgets.RingDrawable;

@SuppressWarnings("deprecation")
public class BackgroundHelper {

    /**
     * A StateListDrawable shows the first entry whose spec is fully present in the view's state,
     * so these two specs also require enabled, and the order of addState calls settles overlaps.
     */
    private static final int[] CHECKED = new int[]{
            android.R.attr.state_checked,
            android.R.attr.state_enabled
    };

    private static final int[] SELECTED = new int[]{
            android.R.attr.state_selected,
            android.R.attr.state_enabled
    };

    private static final int[] ENABLED = new int[]{
            android.R.attr.state_enabled
    };

    private final Resources resources;

    private final float density;

    /**
     * The deprecated setBackgroundDrawable is used below API 16, and the class-wide deprecation
     * suppression covers it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackground(View v, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    public BackgroundHelper(Resources res) {
        resources = res;
        // Converts the dp widths passed to getSpinner into pixels, e.g. 3 dp at density 2.0
        // becomes a 6 px ring.
        density = res.getDisplayMetrics().density;
    }

    /**
     * Returns a bare spinner rather than a state list, so the big variant looks the same in every
     * state.
     */
    public Drawable getBigSelector() {
        return getBigSpinner();
    }

    public Drawable getMediumSelector() {
        StateListDrawable states = new StateListDrawable();
        states.addState(SELECTED, resources.getDrawable(R.drawable.bg_main_me));
        // Entries match in order: a selected view shows bg_main_me, an enabled unselected view
        // shows the spinner, and only a disabled view reaches the wildcard.
        states.addState(ENABLED, getMediumSpinner());
        states.addState(StateSet.WILD_CARD, resources.getDrawable(R.drawable.bg_main_other));
        return states;
    }

    public StateListDrawable getSmallSelector() {
        StateListDrawable states = new StateListDrawable();
        // A checked view shows bg_main_me even when it is also selected, because this entry comes
        // first; plain enabled and disabled views share the same drawable.
        states.addState(CHECKED, resources.getDrawable(R.drawable.bg_main_me));
        states.addState(SELECTED, getSmallSpinner());
        states.addState(ENABLED, resources.getDrawable(R.drawable.bg_main_other));
        states.addState(StateSet.WILD_CARD, resources.getDrawable(R.drawable.bg_main_other));
        return states;
    }

    public RingDrawable getBigSpinner() {
        return getSpinner(5);
    }

    public RingDrawable getMediumSpinner() {
        return getSpinner(6);
    }

    public RingDrawable getSmallSpinner() {
        return getSpinner(3);
    }

    /**
     * Width is given in dp, and the ring is started here, so each spinner is already animating
     * when it is returned.
     */
    private RingDrawable getSpinner(float width) {
        RingDrawable deco = new RingDrawable();
        deco.setRingWidth(width * density);
        // fades from a fully transparent to an opaque version of the same color
        int startColor = 0x0000ffc3;
        int endColor = 0xff00ffc3;
        // A transition of 1.0 stretches the gradient across the full turn.
        deco.setColors(startColor, endColor, 1.0f);
        // getPadding then returns false, so the ring does not offer its width as padding.
        deco.enablePadding(false);
        deco.start();
        return deco;
    }
}
