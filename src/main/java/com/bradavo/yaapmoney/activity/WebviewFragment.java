/*
 * Shows HTML read from a raw resource in a transparent WebView. newInstance stores the resource id
 * in the arguments. onViewCreated binds the view, reads the resource into a string and loads it;
 * if the view is a ScrollDetectWebview, it also forwards that view's end-of-content event to the
 * host activity. The activity serves as listener only between onAttach and onDetach, and only when
 * it implements EndOfFileListener.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.widgets.ScrollDetectWebview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebviewFragment extends Fragment {

    private static final String RAW_RES_ARG = "com.bradavo.yaapmoney.WebviewFragment.RAW_RES_ARG";

    /**
     * Create the fragment through this method rather than the constructor, because onViewCreated
     * reads the id back from the arguments and getArguments would otherwise be null.
     */
    public static WebviewFragment newInstance(int rawResourceId) {
        Bundle arguments = new Bundle();
        arguments.putInt(RAW_RES_ARG, rawResourceId);
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_activity_faq, container, false);
    }

    @InjectView(R.id.webView)
    WebView webView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EndOfFileListener) {
            eofListener = (EndOfFileListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eofListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.inject(this, view);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A transparent background lets whatever lies behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        int resId = getArguments().getInt(RAW_RES_ARG);
        webView.loadData(loadHTLMFromRes(resId), "text/html; charset=UTF-8", null);
        if (webView instanceof ScrollDetectWebview) {
            ((ScrollDetectWebview) webView).setEndOfFileListener(new EndOfFileListener() {
                @Override
                public void OnEndofFileReached() {
                    if (eofListener != null) {
                        eofListener.OnEndofFileReached();
                    }
                }
            });
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns no bytes, then turns the bytes into
     * a string with the platform default charset via toString. On an IOException it returns a
     * fixed error page instead.
     */
    private String loadHTLMFromRes(int rawResId) {
        InputStream in = getResources().openRawResource(rawResId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte buf[] = new byte[4096];
        int read;
        String html;
        try {
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            in.close();
            html = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
            html = "<html><body><h1>Error</h1></body></html>";
        }
        return html;
    }

    public interface EndOfFileListener {
        public void OnEndofFileReached();
    }

    private EndOfFileListener eofListener = null;
}
