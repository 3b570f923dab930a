/*
 * Supplies a newly built CardView for each account entry to a ViewPager, and forwards a tap on any
 * card, with that card's data, to one optional listener. The array is kept as given, and its
 * length is the page count.
 */
package com.bradavo.yaapmoney.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.widgets.CardView;

public class CardPagerAdapter extends ViewPagerAdapter {

    private final Context context;

    private OnCardClickListener listener;

    private final Response.UserInfo.AccBasicInfo[] data;

    public CardPagerAdapter(Context context, Response.UserInfo.AccBasicInfo[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public View getView(int position, ViewPager pager) {
        CardView v = new CardView(context);
        // Final so the click handler captures this position's entry; the listener is read at click
        // time, so one set later still receives clicks from pages that were already built.
        final Response.UserInfo.AccBasicInfo ci = data[position];
        v.setCard(ci);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCardClick(ci);
                }
            }
        });
        return v;
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    public interface OnCardClickListener {
        void onCardClick(Response.UserInfo.AccBasicInfo cardInfo);
    }
}
