/*
 * Shows a web page in a WebView, taking the URL, the title text and the back button's label from
 * optional intent extras. Links open inside the same view. The back key first steps back through
 * the page history and closes the activity only when no history is left.
 */
package com.zenvator.coberim.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.StringUtils;

import net.tsz.afinal.annotation.view.ViewInject;

public class WebUrlActivity extends BaseActivity{
	public final static String KEY_URL = "key_url";
	public final static String KEY_TITLE = "key_title";
	/**
	 * Optional label for the back button, naming the previous page.
	 */
	public final static String KEY_TAP = "key_tap";//上一页

	private String url;
	@ViewInject(id=R.id.btn_back)
	TextView btnBack;
	@ViewInject(id = R.id.tv_msg_title)
	TextView tvTitle;
	@ViewInject(id = R.id.url_webview)
	WebView wvUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_url);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebUrlActivity.this.finish();
			}
		});

		WebSettings webSetting = wvUrl.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// Loading the URL here and returning true keeps link navigation inside this WebView
		// instead of handing it to another app.
		wvUrl.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		Intent startIntent = getIntent();
		if (startIntent != null && startIntent.hasExtra(KEY_URL))
		{
			url = startIntent.getStringExtra(KEY_URL);
		}

		if (startIntent != null && startIntent.hasExtra(KEY_TITLE))
		{
			String title = startIntent.getStringExtra(KEY_TITLE);
			tvTitle.setText(title);
		}

		if (startIntent != null && startIntent.hasExtra(KEY_TAP))
		{
			String title = startIntent.getStringExtra(KEY_TAP);
			btnBack.setText(title);
		}

		// Without a URL extra, url stays null and nothing is loaded.
		if (!StringUtils.GetInstance(this).IsEmpty(url))
		{
			wvUrl.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the WebView has history; other keys, and back with no history,
		// fall through to the default handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (wvUrl.canGoBack()) {
				wvUrl.goBack();
			} else
			{
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
