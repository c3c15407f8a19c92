/*
 * Shows a web page named by the "url" intent extra in the base activity's web view, with
 * pull-to-refresh, a frame-animation loading indicator and back and home buttons. onCreate reads
 * the URL, binds the views, loads the page and picks a title from fragments of the URL path. The
 * loading animation is hidden by stopLoading, which a timer on the base handler calls after five
 * seconds. Back first steps through web history and closes the screen only when there is none.
 * Home closes every activity registered with MyAppManager; this one registers in initData and
 * unregisters in onDestroy.
 */
package com.norberel.hx.driver.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.norberel.hx.driver.R;
import com.norberel.hx.driver.base.BaseActivity;
import com.norberel.hx.driver.utils.MyAppManager;

/**
 * 其他详情界面
 *
 */
public class DetailActivity extends BaseActivity {

	private ImageView iv_back;
	private ImageView iv_home;
	private String mUrl;

	// 页面loading动画
	protected ImageView loadingImageView;
	protected AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		mUrl = getIntent().getStringExtra("url");
		initView();
		initWebViewSetting();
		initData();
	}

	private void initView() {
		swipeRefreshLayout = findView(R.id.detail_swiperefresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.title_background);

		swipeRefreshLayout.setOnRefreshListener(this);

		webView = findView(R.id.detail_webview);

		tv_title = findView(R.id.tv_title);

		iv_back = findView(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		iv_home = findView(R.id.iv_home);
		iv_home.setVisibility(View.VISIBLE);
		iv_home.setOnClickListener(this);

		loadingImageView = findView(R.id.iv_loading);
		loadingImageView.setBackgroundResource(R.anim.pre_loading);
		// The cast works because the background was just set from R.anim.pre_loading, so that
		// resource must be a frame animation.
		animationDrawable = (AnimationDrawable) loadingImageView.getBackground();

		animationDrawable.start();

	}

	private void initWebViewSetting() {
		loadWebSettings();
		// An empty or missing URL skips loading but still starts the timer below.
		if (!TextUtils.isEmpty(mUrl)) {
			webView.loadUrl(mUrl);
		}

		// After 5000 ms the loading animation is hidden whether or not the page has finished.
		baseHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopLoading();
			}

		}, 5000);

	}

	private void initData() {
		initTitle();

		MyAppManager.getAppManager().addActivity(this);
	}

	private void initTitle() {
		// The first matching path fragment wins, and a URL that matches none keeps the title from
		// the layout.
		if (mUrl.contains("/order/orderMange")) {
			tv_title.setText("订单管理");
		} else if (mUrl.contains("/turn/index")) {
			tv_title.setText("流水");
		} else if (mUrl.contains("/center/index")) {
			tv_title.setText("个人中心");
		} else if (mUrl.contains("/order/unFinis")) {
			tv_title.setText("开始救援");
		} else if (mUrl.contains("/order/orderDetail")) {
			tv_title.setText("订单详情");
		}

	}

	@Override
	protected void stopLoading() {
		super.stopLoading();
		// The isRunning check means a second call does nothing, so the animation is hidden only
		// once.
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
			loadingImageView.clearAnimation();
			loadingImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		MyAppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && onPageBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_back:
			if (!onPageBack()) {
				finish();
			}
			break;
		case R.id.iv_home:
			MyAppManager.getAppManager().finishAllActivity();
			break;

		default:
			break;
		}
	}

	private boolean onPageBack() {
		boolean onBack = false;
		// Returns true only when the web view actually went back; the key handler and back button
		// then skip their own exit.
		if (!TextUtils.isEmpty(webView.getUrl()) && webView.canGoBack()) {
			webView.goBack();
			onBack = true;
		}
		return onBack;
	}

}
