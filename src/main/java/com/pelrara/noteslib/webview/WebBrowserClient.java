/*
 * Tracks the outcome of each page load in a WebView and reports it to NotesUI under the window
 * handle the client was built with. onPageStarted records cookies and posts a start event. The
 * error callbacks record a failure in loadStatus, errorCode and errorDescription. onPageFinished
 * turns that state into a callback and writes the status ordinal into the caller's result array.
 * setResultHolder, called before a load, resets this state so each load starts as SUCCESS.
 * shouldOverrideUrlLoading keeps file: pages in the view and sends every other navigation to
 * native handling.
 */
package com.pelrara.noteslib.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.pelrara.noteslib.Eula;
import com.pelrara.noteslib.MainActivity;
import com.pelrara.noteslib.Trace;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class WebBrowserClient extends WebViewClient {
	/**
	 * The ordinals written to the result array follow this order: SUCCESS 0, RESERVED 1, GENERIC
	 * 2, HTTP 3, SSL 4.
	 */
	private enum LoadStatus { SUCCESS, RESERVED, GENERIC, HTTP, SSL}
	private LoadStatus loadStatus;
	private int errorCode;
	private String errorDescription;
	private final int hwnd;
	private String cookie;
	private int[] resultHolder;

	WebBrowserClient(int hwnd) {
		this.hwnd = hwnd;
	}

	String getCookie() {
		return cookie;
	}

	/**
	 * Resets the error fields along with the holder, so an error left over from an earlier load is
	 * not reported for the next one.
	 */
	void setResultHolder(int[] resultHolder) {
		this.resultHolder = resultHolder;
		loadStatus = LoadStatus.SUCCESS;
		errorCode = 0;
		errorDescription = null;
	}

	@Override
	public void onPageFinished(WebView view,  String url) {
		Trace.finestIfEnabled("NEMWebBrowser::onPageFinished" , "result:" + loadStatus + " " + url);
		if (hwnd != -1) {
			// On success, the title is posted with code 3 and then code 1. A host-lookup failure
			// is posted with code 7 as SSL-style JSON with error code -1009. Other generic errors
			// are posted with code 2 as "code:description"; for example, errorCode -6 with
			// description d gives "-6:d". HTTP errors use code 2 and SSL errors use code 7.
			switch(loadStatus) {
				case SUCCESS:
					NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 3, view.getTitle(), null);
					NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 1, null, null);
					break;
				case GENERIC:
					if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
						String msg = buildSslErrorJson(-1009, errorDescription);
						NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 7, msg, null);
					} else {
						String msg = errorCode + ":" + errorDescription;
						NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 2, msg, null);
					}
					break;
				case HTTP:
					NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 2, errorDescription, null);
					break;
				case SSL:
					NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 7, errorDescription, null);
					break;
			}
		}
		notifyResult(loadStatus);
	}

	/**
	 * Builds JSON such as {"method":"SSLError","errorCode":...,"errorDescription":...}. If put
	 * throws, the fields added so far are still returned.
	 */
	private String buildSslErrorJson(int webViewErrorCode, CharSequence errorDescription) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "SSLError");
			jsonObject.put("errorCode", webViewErrorCode);
			jsonObject.put("errorDescription", errorDescription);
		} catch (JSONException e) {
			// do nothing
		}
		return jsonObject.toString();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Trace.finestIfEnabled("NEMWebBrowser::onPageStarted" , url);
		super.onPageStarted(view, url, favicon);
		if (url.matches("file://.*home.*\\.htm")) {
			MainActivity.markUiReady();
		}
		String cookieString = CookieManager.getInstance().getCookie(url);
		if (cookieString != null)
			cookie =  cookieString;
		if (hwnd != -1) {
			NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 0, null, null);
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		super.onReceivedClientCertRequest(view, request);
		Trace.finestIfEnabled("NEMWebBrowser::onReceivedClientCertRequest" , request.getHost());
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);
		Trace.finestIfEnabled("NEMWebBrowser::onReceivedError", error.getErrorCode() + " : " + request.getUrl() + " : " + error.getDescription());
		// don't overwrite an existing error
		if (loadStatus == LoadStatus.SUCCESS && isSameOrigin(view, request.getUrl())) {
			loadStatus = LoadStatus.GENERIC;
			errorCode = error.getErrorCode();
			errorDescription = error.getDescription().toString();
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		super.onReceivedHttpError(view, request, errorResponse);
		Trace.finestIfEnabled("NEMWebBrowser::onReceivedHttpError", errorResponse.getStatusCode() + " : " + request.getUrl() + " : " + errorResponse.toString());
		// 401 responses are not reported
		if (loadStatus == LoadStatus.SUCCESS && errorResponse.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED && isSameOrigin(view, request.getUrl())) {
			loadStatus = LoadStatus.HTTP;
			errorDescription = errorResponse.getStatusCode() + ":" + errorResponse.getReasonPhrase();
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The default WebViewClient handling cancels the load. The first SSL error is kept, and it
		// replaces an earlier generic or HTTP error.
		super.onReceivedSslError(view, handler, error);
		Trace.finestIfEnabled("NEMWebBrowser::onReceivedSslError", error.getPrimaryError() + " : " + error.toString());
		if (loadStatus != LoadStatus.SSL) {
			loadStatus = LoadStatus.SSL;
			errorDescription = buildSslErrorJson(error.getPrimaryError(), error.toString());
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// This section is to load licenses
		if (request.getUrl().toString().equals("notes://license")) {
			Intent intent = new Intent(NemWebView.getNotesUI().activity, OssLicensesMenuActivity.class);
			NemWebView.getNotesUI().activity.startActivity(intent);
			return true;
		}
		if (request.getUrl().toString().equals("notes://eula")) {
			Intent intent = new Intent(NemWebView.getNotesUI().activity, Eula.class);
			NemWebView.getNotesUI().activity.startActivity(intent);
			return true;
		}
		// file: URLs load inside the view. Any other URL is posted to native code with code 4 and
		// not loaded here.
		if (request.getUrl().toString().startsWith("file:/")) {
			return false;
		} else {
			NemWebView.getNotesUI().postWebBrowserCallback(hwnd, 4, request.getUrl().toString(), null);
			return true;
		}
	}

	private boolean isSameOrigin(WebView view, Uri url) {
		// Before the view has a URL, the request is the page's own.
		Uri documentUri = view.getUrl() != null ? Uri.parse(view.getUrl()) : url;
		// Comparison is case-insensitive, and a missing path or host (a file page has no host)
		// matches only a missing one. Query, fragment and port are not compared.
		return (String.valueOf(documentUri.getPath()).equalsIgnoreCase(String.valueOf(url.getPath()))
				&& String.valueOf(documentUri.getHost()).equalsIgnoreCase(String.valueOf(url.getHost()))
				&& documentUri.getScheme().equalsIgnoreCase(url.getScheme()));
	}

	/**
	 * Only the first page-finished event after setResultHolder writes a result. The holder is then
	 * cleared, so later finishes such as redirects leave the caller's array alone.
	 */
	private void notifyResult(LoadStatus result) {
		if (resultHolder != null) {
			synchronized (resultHolder) {
				this.resultHolder[0] = result.ordinal();
				this.resultHolder.notify();
				this.resultHolder = null;
			}
		}
	}
}
