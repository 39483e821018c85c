/*
 * Shows the self-care web page from a configured URL in a JavaScript-enabled WebView and sends one
 * extra request header with the first load. Phone links go to the dialer, a progress bar covers
 * page loads, and Back steps through the web history first. Restricted accounts get no toolbar,
 * and pressing Back on the first page sends them home instead of closing.
 */
package com.veldetia.smpl.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.support.NavigationHelper;

import java.util.HashMap;
import java.util.Map;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;

public class SelfCareActivity extends AppCompatActivity {

	private WebView webView;
	private ProgressBar progressBar;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature must run before any content is set, so it comes before super.onCreate and
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_care);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_self_care_toolbar);

		if (AccountManager.getInstance(this).isRestricted()) {
			toolbar.setVisibility(View.GONE);
		} else {
			toolbar.setTitle(R.string.action_self_care);
			setSupportActionBar(toolbar);
		}

		webView = (WebView) findViewById(R.id.web_view_activity_self_care);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// phone links open the dialer instead of loading in the web view
				if (url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					return true;
				} else {
					// The progress bar appears for each page the web view loads and is hidden
					// again in onPageFinished.
					progressBar.setVisibility(View.VISIBLE);
					// Returning false lets the WebView load the URL itself.
					return false;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);

		Map<String, String> map = new HashMap<>();
		// The header map goes only with this first loadUrl; links followed later inside the page
		// don't get it from here.
		map.put("X-FWD-Auth", "testValue");

		webView.loadUrl((String) ConfigReader.getInstance(this).getValue(R.string.self_care_url, ConfigReader.ResourceType.string), map);
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_SELF_CARE_IN));
	}

	@Override
	public void onStop() {
		EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_SELF_CARE_OUT));
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Restricted users leave through NavigationHelper.goHome instead of finishing back to the
		// previous screen.
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (AccountManager.getInstance(this).isRestricted()) {
			NavigationHelper.goHome(this);
		} else {
			super.onBackPressed();
		}
	}
}
