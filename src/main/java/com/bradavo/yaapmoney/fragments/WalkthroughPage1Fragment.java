/*
 * Shows the first walkthrough page and loops a short animation while its view exists.
 * onViewCreated binds the views, builds one AnimatorSet from inflated animators and starts it.
 * When the set ends, a listener posts a replay two seconds later, and resetAnimation restores the
 * start state and runs the same set again. The scene and handler fields are shared by these
 * methods, so onViewCreated must run before either of the others.
 */
package com.bradavo.yaapmoney.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class WalkthroughPage1Fragment extends WalkthroughPageFragment {

    @InjectView(R.id.left_mobile)
    View leftMobile;
    @InjectView(R.id.right_mobile)
    View rightMobile;
    @InjectView(R.id.inarrows_text)
    View text;
    @InjectView(R.id.left_arrow)
    ImageView leftArrow;
    @InjectView(R.id.right_arrow)
    ImageView rightArrow;
    private Handler handler;
    private AnimatorSet scene;

    public WalkthroughPage1Fragment() {
    }

    public static WalkthroughPage1Fragment newInstance() {
        return new WalkthroughPage1Fragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MoneyUtils.getInstance().pushEventOpenScreen("Walkthrough-s1");
        // Binding must come first, because initialState and the setTarget calls read the injected
        // fields.
        ButterKnife.inject(this, view);

        Animator leftMobileBack = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
        Animator rightMobileBack = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
        Animator textFromBack = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
        Animator leftLevelUp = AnimatorInflater.loadAnimator(getActivity(), R.animator.levelup);
        Animator rightLevelUp = AnimatorInflater.loadAnimator(getActivity(), R.animator.levelup);

        // Created on the main thread during onViewCreated, so every posted replay also runs there.
        handler = new Handler();
        initialState();

        // Both mobiles appear together. The left arrow starts when the right mobile's animator
        // ends, the right arrow 300 ms after the left arrow ends, and the text comes last.
        scene = new AnimatorSet();
        leftMobileBack.setTarget(leftMobile);
        rightMobileBack.setTarget(rightMobile);
        scene.playTogether(leftMobileBack, rightMobileBack);

        leftLevelUp.setTarget(leftArrow);
        rightLevelUp.setTarget(rightArrow);
        rightLevelUp.setStartDelay(300);
        scene.play(leftLevelUp).after(rightMobileBack);
        scene.play(rightLevelUp).after(leftLevelUp);

        textFromBack.setTarget(text);
        scene.play(textFromBack).after(rightLevelUp);

        scene.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end of the whole scene queues a replay. The 2000 ms pause holds the
                // final state on screen before the loop restarts.
                if (animation == scene) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetAnimation();
                        }
                    }, 2000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scene.start();
    }

    /**
     * Puts both arrows back to image level 0 and hides the text, so each run starts from the same
     * look rather than where the last one stopped.
     */
    private void initialState() {
        leftArrow.setImageLevel(0);
        rightArrow.setImageLevel(0);
        text.setAlpha(0);


    }

    private void resetAnimation() {
        initialState();
        scene.start();
    }

    @Override
    protected int getInsideLayout() {
        return R.layout.view_walkthrough_1;
    }

    @Override
    protected int getTitle() {
        return R.string.walkthrough_1_1;
    }

    @Override
    protected int getDescription() {
        return R.string.walkthrough_1_2;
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
