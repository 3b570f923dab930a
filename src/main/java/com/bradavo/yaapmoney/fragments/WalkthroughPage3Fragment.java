/*
 * Shows the third walkthrough page, whose animation is built from measured view positions: the
 * euro image slides up to the right mobile and then back. onViewCreated tries setupAnimation at
 * once, and again on every global layout until one call succeeds; after that the listener removes
 * itself. A successful setup builds the scene, adds a listener that replays it two seconds after
 * each end, and starts it through resetAnims. scene stays null until then, which is why
 * onDestroyView checks it.
 */
package com.bradavo.yaapmoney.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class WalkthroughPage3Fragment extends WalkthroughPageFragment {

    @InjectView(R.id.left_mobile)
    View leftMobile;
    @InjectView(R.id.right_mobile)
    View rightMobile;
    @InjectView(R.id.arrow)
    ImageView arrow;
    @InjectView(R.id.euro_money)
    ImageView euro;
    private AnimatorSet scene;

    private Animator initialOffsetAnim;
    private Animator secondOffsetAnim;
    private Handler handler;
    private float offsetRequired;

    public WalkthroughPage3Fragment() {
    }

    public static WalkthroughPage3Fragment newInstance() {
        return new WalkthroughPage3Fragment();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        MoneyUtils.getInstance().pushEventOpenScreen("Walkthrough-s3");
        ButterKnife.inject(this, view);
        handler = new Handler();
        // The removal call depends on the API level: removeOnGlobalLayoutListener exists only from
        // Jelly Bean on, and older releases need removeGlobalOnLayoutListener.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                boolean success = setupAnimation();
                if (success) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        // This immediate attempt only succeeds if the views already have positions. Otherwise it
        // returns false and the layout listener retries.
        setupAnimation();
    }

    private boolean setupAnimation() {
        euro.getTranslationX();
        euro.getLeft();
        rightMobile.getLeft();
        // offset1 puts the euro's right edge on the right mobile's left edge, and offset2 puts its
        // left edge there. Example: euro left 100, width 50, right mobile left 400. Then offset1 =
        // -150 + 400 = 250, so the euro spans 350 to 400, and offset2 = 300, so it starts at 400.
        float offset1 = -1 * (euro.getWidth() + euro.getLeft()) + rightMobile.getLeft();
        float offset2 = -1 * euro.getLeft() + rightMobile.getLeft();

        // Offsets stay zero until the views have been laid out
        if (offset1 != 0 && offset2 != 0) {
            scene = new AnimatorSet();
            Animator fromBack = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
            fromBack.setTarget(leftMobile);
            Animator fromBackRight = AnimatorInflater.loadAnimator(getActivity(), R.animator.apear_from_back);
            fromBackRight.setTarget(rightMobile);

            Animator levelupArrow = AnimatorInflater.loadAnimator(getActivity(), R.animator.levelup);
            levelupArrow.setTarget(arrow);

            Animator levelupEuro = AnimatorInflater.loadAnimator(getActivity(), R.animator.levelup);
            levelupEuro.setTarget(euro);

            initialOffsetAnim = ObjectAnimator.ofFloat(euro, "translationX", offset1, offset2);
            secondOffsetAnim = ObjectAnimator.ofFloat(euro, "translationX", offset2, 0);
            AnimatorSet enterAnim = new AnimatorSet();
            enterAnim.play(levelupArrow);
            // The arrow's level-up plays first. The euro's first slide and its own level-up then
            // run together, and the slide back to translation 0 follows the level-up.
            enterAnim.play(initialOffsetAnim).after(levelupArrow);
            enterAnim.play(levelupEuro).after(levelupArrow);
            enterAnim.play(secondOffsetAnim).after(levelupEuro);
            // setDuration on a set applies to every child, so all four steps run for 250 ms
            // whatever their inflated durations.
            enterAnim.setDuration(250);
            levelupArrow.setInterpolator(new AccelerateInterpolator());
            initialOffsetAnim.setInterpolator(new AccelerateInterpolator());
            levelupEuro.setInterpolator(new AccelerateInterpolator());
            secondOffsetAnim.setInterpolator(new DecelerateInterpolator());

            scene.playTogether(fromBack, fromBackRight);
            // The whole euro sequence waits until the right mobile's appear animator ends.
            scene.play(enterAnim).after(fromBackRight);

            scene.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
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

            // The scene is started here and true is returned; a false result leaves the fields
            // untouched so that a later layout can try again.
            resetAnims();
            return true;
        }
        return false;
    }

    private void resetAnims() {
        // translationX is not reset here. The euro keeps the 0 left by the last slide until
        // initialOffsetAnim starts it from offset1.
        arrow.setImageLevel(0);
        euro.setImageLevel(0);
        scene.start();
    }


    @Override
    protected int getInsideLayout() {
        return R.layout.view_walkthrough_3;
    }

    @Override
    protected int getTitle() {
        return R.string.walkthrough_3_1;
    }

    @Override
    protected int getDescription() {
        return R.string.walkthrough_3_2;
    }

    @Override
    public void onDestroyView() {
        // The loop ends with the view: the scene is cancelled, which posts one more replay, and
        // every pending replay is then dropped.
        if (scene != null) {
            scene.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
