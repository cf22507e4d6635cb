/*
 * A WebView that shows a banner-sized ad by loading an inline HTML page whose first script sets a
 * request object and whose second script loads the remote ad code. The constructor enables
 * JavaScript, turns off caching, storage, zoom and scroll bars, makes the background transparent
 * and loads the page once; refresh reloads the same page. Links tapped inside the view are handed
 * to other apps instead of being loaded in place.
 */
package com.ralretix.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

public class AdsView extends WebView {
	private boolean firstInstance = true;

	private Method setAppCacheMethod = null;
	private Method setDatabaseEnabledMethod = null;

	public AdsView(Context context) {
		super(context);

		setWebChromeClient(new WebChromeClient() {
		});
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Hands the URL to whichever app handles ACTION_VIEW; true stops the WebView from
				// loading it, and when no app can handle it, false lets the WebView load it
				// itself.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					getContext().startActivity(i);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		});
		setPictureListener(new PictureListener() {
			public void onNewPicture(WebView view, Picture picture) {
			}
		});
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		Method[] methods = settings.getClass().getMethods();
		// look up optional settings methods by name, as they are not available on every platform version
		if (firstInstance) {
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();
				if (methodName.equals("setAppCacheEnabled")) {
					setAppCacheMethod = methods[i];
				} else if (methodName.equals("setDatabaseEnabled")) {
					setDatabaseEnabledMethod = methods[i];
				}
			}
			firstInstance = false;
		}
		if (setAppCacheMethod != null) {
			try {
				// Invoked reflectively with false to turn the feature off; any failure is ignored,
				// leaving the platform default.
				setAppCacheMethod.invoke(settings, false);
			} catch (Exception e) {
			}
		}
		if (setDatabaseEnabledMethod != null) {
			try {
				setDatabaseEnabledMethod.invoke(settings, false);
			} catch (Exception e) {
			}
		}
		// no need to enable cache
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // disable cache
		settings.setBuiltInZoomControls(false); // prevent auto-zoom, since no
		// point
		settings.setLoadsImagesAutomatically(true); // load images in web view
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		// transparent background
		setBackgroundColor(Color.TRANSPARENT);

		// Loads the ad page immediately so a new view shows content without a separate refresh
		// call.
		refresh();
	}

	public void refresh() {
		// The base URL gives the inline HTML its page origin, the format field asks for a 320x50
		// unit, and the final null means no history URL.
		loadDataWithBaseURL("http://www.androlib.com", "<html>" + "<body>" + "<script type=\"text/javascript\">"
				+ "window.googleAfmcRequest = {" + "client: 'ca-mb-pub-XXXXXXXXXXXXXXXX'," + "ad_type: 'text_image', "
				+ "output: 'html', " + "channel: 'XXXXXXXXXX', " + "format: '320x50_mb', "
				+ "oe: 'utf8', " + "color_border: '336699', " + " color_bg: 'FFFFFF', "
				+ "color_link: '0000FF', " + "color_text: '000000', " + "color_url: '008000'," + "};" + "</script>"
				+ "<script type=\"text/javascript\""
				+ " src=\"http://pagead2.googlesyndication.com/pagead/show_afmc_ads.js\">" + "</script>"
				+ "</body></html>", "text/html", "utf-8", null);

	}
}
