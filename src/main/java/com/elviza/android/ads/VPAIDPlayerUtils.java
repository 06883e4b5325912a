/*
 * Configures a WebView to host the VPAID player page and loads it, and offers error and info
 * logging under the "VPAIDPlayer" tag. The WebView runs JavaScript, caches into the app cache
 * directory and blocks file URLs from reaching other origins.
 */
package com.elviza.android.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

class VPAIDPlayerUtils
{
	public static void configureWebView(WebView webView, View.OnClickListener clickListener)
	{
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebViewClient(new VPAIDWebViewClient(clickListener));
		// The chrome client supplies its own video poster in place of the WebView default shown
		// before playback.
		webView.setWebChromeClient(new MyWebChromeClientCustomPoster());
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		// Points the page cache at the app's own cache directory.
		webView.getSettings().setAppCachePath(webView.getContext().getCacheDir().getPath());
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Loaded last, so the page is fetched with every setting above already in place.
		webView.loadUrl(LVDOConstants.VPAID_PLAYER_PATH);

	}

	public static void logError(String description, Throwable throwable)
	{
		ChocolateLogger.e("VPAIDPlayer", description, throwable);
	}

	public static void logInfo(String message)
	{
		ChocolateLogger.i("VPAIDPlayer", message);
	}

	public static class MyWebChromeClientCustomPoster extends WebChromeClient
	{
		@Override
		public Bitmap getDefaultVideoPoster()
		{
			// A tiny 10x10 ARGB_8888 bitmap stands in for the poster image.
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
	}


}
