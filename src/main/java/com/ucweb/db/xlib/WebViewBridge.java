/*
 * Opens a URL in a zoomable, JavaScript-enabled WebView shown in a cancelable dialog over the
 * current activity, after first clearing GameBridge's notify URL.
 */
package com.ucweb.db.xlib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.StringTools;

public class WebViewBridge {

	/**
	 * open a webview by an url.
	 * 
	 * @param urltmp
	 *            url of webpage
	 */
	public static void openWebView(String urltmp) {
		openWebView(urltmp, null);
	}

	public static void openWebView(String urltmp,
			final DialogInterface.OnCancelListener cancelCallback) {
		DBLog.e(urltmp);
		if (!urltmp.startsWith("http://") && !urltmp.startsWith("https://")) {
			urltmp = "http://" + urltmp;
		}

		String notifyURL = GameBridge.getNotifyURL();
		if (!StringTools.isEmptyOrNull(notifyURL)) {
			// 清空通知地址
			GameBridge.setNotifyURL("");
		}

		final String url = urltmp;
		// Views have to be built on the UI thread, so the WebView and the dialog are created
		// inside runOnUiThread on the current activity.
		AppManager.getAppManager().getCurActivity()
				.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WebView webView = new WebView(AppManager
								.getAppManager().getCurActivity());
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
						webView.loadUrl(url);
						webView.requestFocus();
						// 在当前WebView中打开链接
						webView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(
									final WebView view, String url) {
								// Loads each followed link in this same WebView and returns true
								// to mark the navigation as handled.
								view.loadUrl(url);
								return true;
							}
						});

						Dialog laucherDialog = new Dialog(AppManager
								.getAppManager().getCurActivity(),
								R.style.WebViewDialog);
						laucherDialog.setContentView(webView);
						laucherDialog.setCancelable(true);
						laucherDialog.show();
						// The listener is attached after show(); with a null callback, cancelling
						// simply closes the dialog.
						if (cancelCallback != null) {
							laucherDialog.setOnCancelListener(cancelCallback);
						}
					}
				});

	}
}
