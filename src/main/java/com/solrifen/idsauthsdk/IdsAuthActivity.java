/*
 * Runs a sign-in page inside a WebView and returns the result to whichever activity started this
 * one. initView builds a light navigation bar (a cancel label and a centred title) above a
 * full-screen WebView. initAuth reads the server base URL and app id from the starting Intent and
 * loads the server's /mobile/auth page. When a /mobile/default.html page finishes loading with a
 * mobile_token value, sendUserProfile posts that token to /mobile/userProfile, puts the response
 * and the token in the result, and closes. onCreate must call initView before initAuth, because
 * initAuth and setWebclient use the views it creates.
 */
package com.solrifen.idsauthsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class IdsAuthActivity extends Activity {
	// 登录是否已经成功
	private boolean isLogin = false;
	/**
	 * Created in initView and reused by setWebclient and the page callbacks; every page of the
	 * sign-in flow loads in this one view.
	 */
	private WebView mWebView;
	/**
	 * Base server address from the "oauthUrl" extra; the auth, redirect-check and profile URLs are
	 * all built by appending paths to it.
	 */
	private String oauthUrl = "";
	private String oauthAppId = "";
	private TextView cancelBtn;
	private TextView title;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initAuth();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// Both sizes are converted from dp with dip2px, so the bar and its spacing keep the same
		// physical size on any screen density.
		int margin = dip2px(IdsAuthActivity.this, 10f);
		int topH = dip2px(IdsAuthActivity.this, 45f);
		
		cancelBtn= new TextView(this);
		RelativeLayout.LayoutParams cancelBtnLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cancelBtnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelBtnLayoutParams.leftMargin=margin;
		cancelBtn.setLayoutParams(cancelBtnLayoutParams);
		cancelBtn.setPadding(margin,margin,margin,margin);
		cancelBtn.setTextColor(Color.argb(170, 2, 168, 244));
		cancelBtn.setTextSize(14);
		cancelBtn.setText("取消");
		
		title= new TextView(this);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleLayoutParams);
		title.setPadding(margin,margin,margin,margin);
		title.setTextColor(Color.argb(170, 2, 168, 244));
		title.setTextSize(16);
		title.setText("登录");
		
		RelativeLayout navBar = new RelativeLayout(this);
		navBar.setBackgroundColor(Color.rgb(247,248,252));
		RelativeLayout.LayoutParams navBarLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, topH);
		navBar.setLayoutParams(navBarLayoutParams);
		navBar.addView(cancelBtn);
		navBar.addView(title);
		
		mWebView = new WebView(this);
		LinearLayout.LayoutParams mWebViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(mWebViewLayoutParams);
		
		LinearLayout mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setBackgroundColor(Color.WHITE);
		mLinearLayout.addView(navBar);
		mLinearLayout.addView(mWebView);
		
		setContentView(mLinearLayout);


	}

	private void initAuth() {

		// The caller must supply both extras. A missing extra leaves the field null, and string
		// concatenation then puts the text "null" at the start of every URL built from it.
		this.oauthUrl = getIntent().getStringExtra("oauthUrl");
		this.oauthAppId = getIntent().getStringExtra("oauthAppId");

		// Resets the flag so the token handling in onPageFinished can fire once for this sign-in
		// session.
		isLogin = false;
		setWebclient();
		
		// Cancel closes the screen without calling setResult, so the caller gets the activity's
		// default cancelled result and no token.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IdsAuthActivity.this.finish();
			}
		});

	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setWebclient() {
		WebSettings webSettings = mWebView.getSettings();
		// 设置支持 滚动条
		mWebView.setVerticalScrollBarEnabled(true);
		// 设置支持缩放
		webSettings.setBuiltInZoomControls(true);
		// 启用支持 JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 设置自适应屏幕，使网页内容以合适比例适应手机屏幕
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		// 设置编码集
		webSettings.setDefaultTextEncodingName("utf-8");

		// 缓存模式如下：
		// LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
		// LOAD_DEFAULT: 根据cache-control决定是否从网络上取数据。
		// LOAD_CACHE_NORMAL: API level 17中已废弃, 从API level
		// 11开始作用同LOAD_DEFAULT模式
		// LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
		// LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheMaxSize(10);
		webSettings.setAppCacheEnabled(false);

		// 不保存密码
		webSettings.setSavePassword(false);
		// 不保存表单数据
		webSettings.setSaveFormData(false);

		// javaScript接口 js调用
		mWebView.addJavascriptInterface(this, "android_mamp");

		// 设置不用系统浏览器打开,直接显示在当前Webview
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// Loads every navigation in this same WebView instead of an external browser.
					// Returning true tells the WebView that the app has handled the URL.
					mWebView.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The login page redirects here once authentication succeeds. isLogin stops a
				// repeated finish event for the same page from sending a second request. A URL that
				// carries no token sends nothing.
				if (url.startsWith(
						IdsAuthActivity.this.oauthUrl + "/mobile/default.html")
						&& url.contains("mobile_token=") && !isLogin) {
					// The limit of 2 splits only at the first marker. For example,
					// "…/default.html?mobile_token=abc&x=1" gives "abc&x=1", so anything after the
					// token value stays in the token.
					String[] urlArray = url.split("mobile_token=", 2);
					String mobile_token = urlArray[1];
					isLogin = true;
					sendUserProfile(mobile_token);
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书错误时取消加载
				handler.cancel();
			}
		});
		// The app id is appended without URL encoding, so it must not contain characters that
		// would change the query.
		mWebView.loadUrl(
				this.oauthUrl + "/mobile/auth?appId=" + this.oauthAppId);

	}

	// 获取Android系统的版本
	@JavascriptInterface
	public String getAndroidSysVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Posts appId and token as form parameters on a background request; the handlers below run
	 * when the request completes and close the activity.
	 */
	private void sendUserProfile(final String mobile_token) {
		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		params.put("appId", this.oauthAppId);
		params.put("token", mobile_token);
		client.post(this.oauthUrl + "/mobile/userProfile", params,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Intent data = new Intent();
						// Failure still returns RESULT_OK. In that case the userProfile extra
						// holds the exception's message instead of server text, and the token is
						// still included.
						data.putExtra("userProfile", throwable.getMessage());
						data.putExtra("token", mobile_token);
						IdsAuthActivity.this.setResult(RESULT_OK, data);
						IdsAuthActivity.this.finish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Intent data = new Intent();
						data.putExtra("userProfile", responseString);
						data.putExtra("token", mobile_token);
						IdsAuthActivity.this.setResult(RESULT_OK, data);
						IdsAuthActivity.this.finish();
					}
				});
	}
	
	
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 45 dp at
		// density 2.75 is 123.75; adding 0.5 gives 124.25, so the result is 124 px.
		return (int) (dpValue * scale + 0.5f);
	}

}
