/*
 * Binds the webView field of a WebviewFragment to the R.id.webView view found in the source, and
 * reset sets that field back to null.
 */
package com.bradavo.yaapmoney.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class WebviewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, WebviewFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = (WebView) view;
  }

  public static void reset(WebviewFragment target) {
    target.webView = null;
  }
}
