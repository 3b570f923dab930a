/*
 * Shows the second walkthrough page: the mobile appears, then the card slides in, and the pair
 * repeats after every run. onViewCreated binds the views, chains the two animators into one set,
 * and adds a listener that posts resetAnims two seconds after each end. resetAnims moves the card
 * aside and starts the set; it also starts the first run.
 */
package com.bradavo.yaapmoney.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class WalkthroughPage2Fragment extends WalkthroughPageFragment {

    @InjectView(R.id.card)
    View card;

    @InjectView(R.id.mobile)
    View mobile;

    private AnimatorSet scene;

    private Handler handler;

    public WalkthroughPage2Fragment() {
    }

    public static WalkthroughPage2Fragment newInstance() {
        return new WalkthroughPage2Fragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MoneyUtils.getInstance().pushEventOpenScreen("Walkthrough-s2");
        ButterKnife.inject(this, view);

        Animator apear = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
        Animator fromLeft = AnimatorInflater.loadAnimator(getActivity(), R.animator.left_apear);

        handler = new Handler();
        // playSequentially makes the card animator wait for the mobile's to end. It then waits its
        // own 300 ms start delay before moving.
        scene = new AnimatorSet();
        apear.setTarget(mobile);
        fromLeft.setTarget(card);
        fromLeft.setStartDelay(300);
        scene.playSequentially(apear, fromLeft);

        scene.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each end schedules the next run after 2000 ms, so the loop lasts as long as the
                // view.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetAnims();
                    }
                }, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Starting through resetAnims rather than scene.start gives the first run the same card
        // offset as every later run.
        resetAnims();

    }

    private void resetAnims() {
        // A translation of -2000 pixels on X keeps the card far to the left until the slide-in
        // animator moves it.
        card.setTranslationX(-2000);
        scene.start();
    }

    @Override
    protected int getInsideLayout() {
        return R.layout.view_walkthrough_2;
    }

    @Override
    protected int getTitle() {
        return R.string.walkthrough_2_1;
    }

    @Override
    protected int getDescription() {
        return R.string.walkthrough_2_2;
    }

    @Override
    public void onDestroyView() {
        // The loop ends with the view: the scene is cancelled, which posts one more replay, and
        // every pending replay is then dropped.
        scene.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
