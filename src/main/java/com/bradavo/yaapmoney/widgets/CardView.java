/*
 * Shows one account card. The constructors inflate the card layout at a fixed 258 by 166 dp,
 * centered, and bind its child views with ButterKnife; setCard then fills those views from an
 * account entry. setCard can be called again on the same view, because each field it touches is
 * written on every call. Taps on the default-card star go to an optional listener, and after the
 * first layout the star's touch area is widened.
 */
package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class CardView extends FrameLayout {

    @InjectView(R.id.caducidad)
    TextView expirationText;

    @InjectView(R.id.validate_text)
    View validateText;

    @InjectView(R.id.card_default_text)
    TextView cardDefaultText;

    @InjectView(R.id.numero)
    TextView numberView;

    @InjectView(R.id.card_default)
    ImageView cardDefaultImage;

    @InjectView(R.id.card_type)
    ImageView cardTypeView;

    @InjectView(R.id.validate_image)
    View validateImage;

    @InjectView(R.id.alias)
    TextView aliasText;

    private View.OnClickListener onClickStarListener;

    public CardView(Context context) {
        super(context);
        init(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here, so the injected fields are bound before setCard can run.
     */
    private void init(final Context context) {
        float density = getResources().getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.card, this, false);
        // Sizes are in dp times density, e.g. at density 1.5 the card is 387 by 249 px.
        addView(v, new LayoutParams(Math.round(258 * density), Math.round(166 * density), Gravity.CENTER));

        // Has to follow addView, because injection looks up the ids among this view's children.
        ButterKnife.inject(this);

        // enlarge the touch area of the default-card star once it has been laid out
        post(new Runnable() {
            @Override
            public void run() {
                Rect delegateArea = new Rect();
                cardDefaultImage.getHitRect(delegateArea);
                // 16 dp on each side, e.g. 48 px added to every edge at density 3.0.
                int extra = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
                delegateArea.left -= extra;
                delegateArea.top -= extra;
                delegateArea.right += extra;
                delegateArea.bottom += extra;
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, cardDefaultImage);

                ((View) cardDefaultImage.getParent()).setTouchDelegate(touchDelegate);
            }
        });
    }

    public void setCard(Response.UserInfo.AccBasicInfo cardInfo) {
        int typeResId;
        // Matching ignores case; null and any type not listed show the generic card image.
        String type = cardInfo.getType();
        if (type == null) {
            typeResId = R.drawable.card_other;
        } else if (type.equalsIgnoreCase("master")) {
            typeResId = R.drawable.card_mastercard;
        } else if (type.equalsIgnoreCase("VISA")) {
            typeResId = R.drawable.card_visa;
        } else {
            typeResId = R.drawable.card_other;
        }
        cardTypeView.setImageResource(typeResId);

        String number;
        String cardNumber = cardInfo.getNumberMasked();
        if (cardNumber != null) {
            // Only the last four characters are kept, e.g. a masked number ending in 1234 shows as
            // "****  ****  ****  1234"; substring needs at least four characters here.
            number = "****  ****  ****  " + cardNumber.substring(cardNumber.length() - 4);
        } else {
            number = "****  ****  ****  ****";
        }
        numberView.setText(number);

        int starImageId;
        int starTextVisibility;
        // A non-default card hides the label with INVISIBLE rather than GONE, so it keeps its
        // space and the layout does not shift.
        if (cardInfo.isMyDefault()) {
            starImageId = R.drawable.card_default_on;
            starTextVisibility = View.VISIBLE;
        } else {
            starImageId = R.drawable.card_default_off;
            starTextVisibility = View.INVISIBLE;
        }
        cardDefaultImage.setImageResource(starImageId);
        cardDefaultText.setVisibility(starTextVisibility);

        String alias = cardInfo.getAlias();
        if (alias == null) {
            alias = "";
        }
        aliasText.setText(alias);

        String status = cardInfo.getStatus();
        int visibility;
        // The validation warning shows for any status other than "VALIDADO" in any letter case,
        // and also for null.
        if (status == null || !status.equalsIgnoreCase("VALIDADO")) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        validateImage.setVisibility(visibility);
        validateText.setVisibility(visibility);

        // setCard writes no expiration date, so this text is cleared on every call.
        expirationText.setText("");
    }

    /**
     * ButterKnife binds this to clicks on the star; taps in the widened area reach it through the
     * touch delegate, and the listener always receives the star view.
     */
    @OnClick(R.id.card_default)
    void onClickStar() {
        if (onClickStarListener != null) {
            onClickStarListener.onClick(cardDefaultImage);
        }
    }

    public void setOnClickStarListener(OnClickListener l) {
        this.onClickStarListener = l;
    }
}
