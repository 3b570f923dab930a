/*
 * Shows the fourth walkthrough page and loops a three-stage animation: the mobile appears, then
 * the hand and arrow together, then both coins together. onViewCreated binds the views, builds the
 * scene, and adds a listener that posts resetAnimations two seconds after each end.
 * resetAnimations restores the start state and starts the scene, and it also starts the first run.
 * handler and scene are package-visible fields shared by these methods and onDestroyView.
 */
package com.bradavo.yaapmoney.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class WalkthroughPage4Fragment extends WalkthroughPageFragment {

    @InjectView(R.id.hand)
    View hand;
    @InjectView(R.id.arrow)
    ImageView arrow;
    @InjectView(R.id.coin1)
    View coin1;
    @InjectView(R.id.coin2)
    View coin2;
    @InjectView(R.id.mobile)
    View mobile;

    Handler handler;
    AnimatorSet scene;

    public WalkthroughPage4Fragment() {
    }

    public static WalkthroughPage4Fragment newInstance() {
        return new WalkthroughPage4Fragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MoneyUtils.getInstance().pushEventOpenScreen("Walkthrough-s4");
        ButterKnife.inject(this, view);
        handler = new Handler();
        scene = new AnimatorSet();

        Animator apearMobile = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
        apearMobile.setTarget(mobile);

        Animator apearHand = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
        apearHand.setTarget(hand);
        // The hand reuses the appear animator but gets its own decelerate curve and a 250 ms
        // length. Both are set after loading, so they replace the resource's values.
        apearHand.setInterpolator(new DecelerateInterpolator());
        apearHand.setDuration(250);

        Animator arrowAnim = AnimatorInflater.loadAnimator(getActivity(), R.animator.levelup);
        arrowAnim.setTarget(arrow);

        Animator coin1A = AnimatorInflater.loadAnimator(getActivity(), R.animator.top_apear);
        Animator coin2A = AnimatorInflater.loadAnimator(getActivity(), R.animator.top_apear);

        coin1A.setTarget(coin1);
        coin2A.setTarget(coin2);

        AnimatorSet coins = new AnimatorSet();
        coins.playTogether(coin1A, coin2A);

        AnimatorSet arrowCombo = new AnimatorSet();
        arrowCombo.playTogether(apearHand, arrowAnim);


        // playSequentially waits for a whole sub-set to end. The coins therefore begin only after
        // the longer of the hand and arrow animators.
        scene.playSequentially(apearMobile, arrowCombo, coins);

        scene.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Every end schedules the next run after 2000 ms, so the page keeps looping while
                // its view exists.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetAnimations();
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

        resetAnimations();
    }

    private void resetAnimations() {
        // The arrow goes back to image level 0, the hand is hidden, and the coins move 1000 pixels
        // up before each run. Without this, a replay would begin from where the last run stopped.
        arrow.setImageLevel(0);
        hand.setAlpha(0);
        coin1.setTranslationY(-1000);
        coin2.setTranslationY(-1000);
        scene.start();
    }


    @Override
    protected int getInsideLayout() {
        return R.layout.view_walkthrough_4;
    }

    @Override
    protected int getTitle() {
        return R.string.walkthrough_4_1;
    }

    @Override
    protected int getDescription() {
        return R.string.walkthrough_4_2;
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
