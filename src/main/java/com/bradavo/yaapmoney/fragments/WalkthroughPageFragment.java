/*
 * Builds one walkthrough page from a shared frame. It inflates the common page layout, sets its
 * title and description from the string resource ids the subclass returns, and then inflates the
 * subclass's own layout into the frame's container.
 */
package com.bradavo.yaapmoney.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradavo.yaapmoney.R;

/**
 * One walkthrough page: a title, a description and the page's own animated layout below them.
 * Subclasses give the three resource ids and bind their views in onViewCreated on the returned
 * root, so nothing is done here in onViewCreated.
 */
public abstract class WalkthroughPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_page, container, false);
        ((TextView) view.findViewById(R.id.walkthrough_title)).setText(getTitle());
        ((TextView) view.findViewById(R.id.walkthrough_description)).setText(getDescription());
        // Attached with true, so the inner layout becomes a child of the container; the returned
        // root is still the outer page frame.
        inflater.inflate(getInsideLayout(), (ViewGroup) view.findViewById(R.id.walkthrough_container), true);
        return view;
    }

    protected abstract int getInsideLayout();

    protected abstract int getTitle();

    protected abstract int getDescription();
}
