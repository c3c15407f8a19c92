/*
 * Hosts the login web page named by the "url" intent extra and reacts to links through a custom
 * web view client. A "/forgot" link opens DetailActivity with that URL. A "/index" link hides the
 * keyboard, sets RESULT_OK and closes all activities tracked by MyAppManager. A JsCallHelper is
 * exposed to page scripts as "JSApi". The back key closes all tracked activities rather than
 * stepping through web history.
 */
package com.norberel.hx.driver.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.norberel.hx.driver.R;
import com.norberel.hx.driver.base.BaseActivity;
import com.norberel.hx.driver.client.SuperWebViewClient;
import com.norberel.hx.driver.helper.JsCallHelper;
import com.norberel.hx.driver.utils.MyAppManager;
import com.norberel.hx.driver.utils.WebViewUtils;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends BaseActivity {
	private String mUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mUrl = getIntent().getStringExtra("url");
		initView();
		initData();
	}

	private void initView() {
		swipeRefreshLayout = findView(R.id.login_swiperefresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.title_background);
		swipeRefreshLayout.setOnRefreshListener(this);
		webView = findView(R.id.login_webview);

		tv_title = findView(R.id.tv_title);
		tv_title.setText("登录");
	}

	private void initData() {
		webView.setWebViewClient(new SuperWebViewClient() {

			@Override
			protected boolean onOverrideUriLoading(WebView view, String url) {
				if (url != null) {
					// "/forgot" is tested first, so a URL containing both fragments opens the
					// detail screen.
					if (url.contains("/forgot")) {
						Intent intent = new Intent(LoginActivity.this, DetailActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					} else if (url.contains("/index")) {
						hideKeyBoard();
						setResult(Activity.RESULT_OK);
						MyAppManager.getAppManager().finishAllActivity();
					}

				}
				// True is returned for every URL, including those that match neither fragment.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopRefresh();

			}

		});
		WebViewUtils.settingWebView(webView);
		jsCallHelper = new JsCallHelper(this);
		// The interface is added before loadUrl so that the first loaded page can already reach
		// JSApi.
		webView.addJavascriptInterface(jsCallHelper, "JSApi");
		if (!TextUtils.isEmpty(mUrl)) {
			webView.loadUrl(mUrl);
		}

		MyAppManager.getAppManager().addActivity(this);
	}

	private void hideKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when no view has focus; the catch keeps that from
			// stopping the exit to the index page.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is taken over; every other key gets the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		MyAppManager.getAppManager().finishAllActivity();
		return true;

	}

}
