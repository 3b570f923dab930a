/*
 * Shows the page whose address comes in the EXTRA_URL extra inside a WebView. A progress dialog
 * opens right after the load starts, and the chrome client closes it once progress reaches 100.
 * Going back plays the reverse slide transition.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class ActivityWeb extends AbstractActivity {
	public static final String EXTRA_URL = "EXTRA_URL";
	
	// Elementos
	protected WebView myWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web);
		overridePendingTransition(R.anim.nextin, R.anim.nextout);
		
		// Recojo parametro
		String myUrl = getIntent().getStringExtra(ActivityWeb.EXTRA_URL);
		
		myWebView = (WebView)findViewById(R.id.webview);
		
		
		myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		myWebView.setHorizontalScrollBarEnabled(false);
		myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);	
		
		final Activity activity = this;
		// Progress arrives in steps from 0 to 100; only the final 100 closes the dialog, so a page
		// that never finishes leaves it open.
		myWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				
				if(progress == 100){
					MoneyUtils.getInstance().cancelProgressDialog(activity);
				}
			};
		});
		
		myWebView.loadUrl(myUrl);		
		// The dialog is shown after loadUrl, yet it still opens before any progress callback:
		// those run on the main thread, which is busy in onCreate until it returns.
		MoneyUtils.getInstance().showProgressDialog("", this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This comes after super.onBackPressed, which finishes the activity, because a transition
		// override only applies once finish has been requested.
		overridePendingTransition(R.anim.previn, R.anim.prevout);
	}
}
