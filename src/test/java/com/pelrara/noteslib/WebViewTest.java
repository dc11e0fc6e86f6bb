/*
 * Checks the browser window that the engine opens in the NOTES app, driven through NotesUI, and
 * the callbacks that the app sends back to the engine console. setUp launches the activity,
 * creates the main window and a visible WebBrowser child, and keeps that child's NemWebView and
 * its WebViewClient. Calls that wait on the page, loadUrl and executeJavascript, run on a separate
 * "engine" thread. Meanwhile the test thread idles the UI thread and fires the web view's client
 * events by hand. Each test then reads the result codes and awaits the matching console lines.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.pelrara.noteslib.webview.NemWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The page URL the loads use. The shadow web view fetches nothing, so each page event comes
     * from the test calling the client itself.
     */
    private static final String PAGE = "http://127.0.0.1/home.html";
    private TestApp console;
    private MainActivity activity;
    private NotesUI ui;
    private NemWebView web;
    private WebViewClient page;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        Field uiReady = MainActivity.class.getDeclaredField("uiReady"); // a new process's
        // uiReady is a private static flag, so reflection resets it before each launch. The
        // isUiReady check in the first test then shows that this launch set it again.
        uiReady.setAccessible(true);
        ((AtomicBoolean) uiReady.get(null)).set(false);
        TestApp.eulaAccepted();
        console = TestApp.engine();
        activity = TestApp.launch().get();
        ui = NotesLib.getInstance().getUi();
        // Registers a web view package, with a version name, in the shadow package manager before
        // the browser window is created.
        PackageInfo webView = new PackageInfo(); // the device's web view
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        shadowOf(activity.getPackageManager()).installPackage(webView);
        // These are style bits for createWindow. NOTES, hwnd 2, is created with parent 0, and the
        // browser, hwnd 3, is a visible child of it; every later call passes hwnd 3.
        int visible = 0x10000000, child = 0x40000000;
        TestApp.fromEngine(() -> ui.createWindow(0, "NOTES", "", visible, 0, 0, 320, 480, 0, 2, 0));
        TestApp.fromEngine(() -> ui.createWindow(0, "WebBrowser", "RecentApps", visible | child, 0, 0, 320, 480, 2, 3, 0));
        web = (NemWebView) ui.getView(3);
        // Kept so the tests can fire onPageStarted, onPageFinished and the error callbacks
        // themselves.
        page = shadowOf(web).getWebViewClient();
    }

    /** The engine's loadUrl, waiting for its result, while the web view loads the page. */
    private int load(String url, Runnable loading) throws Exception {
        // With true, loadUrl blocks until the load ends, so it runs on its own thread while this
        // thread keeps the UI thread moving.
        FutureTask<Integer> call = new FutureTask<>(() -> ui.loadUrl(3, url, true));
        new Thread(call, "engine").start();
        while (!url.equals(shadowOf(web).getLastLoadedUrl())) TestApp.idle();
        // Once the web view has been given the URL, the page's start fires, then whatever errors
        // the caller injects, then its finish.
        page.onPageStarted(web, url, null);
        loading.run();
        page.onPageFinished(web, url);
        // Waits on the FutureTask for the engine's result code: 0 for a clean load, and 2 or 3 for
        // the failures shown in the last test.
        return TestApp.fromEngine(call::get);
    }

    @Test
    public void aPageLoadsWithItsEventsAndItsScriptCookiesAndSettingsAreTheEngines() throws Exception {
        assertTrue(MainActivity.isUiReady());
        // Cookies set before the load must read back unchanged after it.
        assertTrue(TestApp.fromEngine(() -> ui.setCookies(3, PAGE, "session=1")));
        assertEquals(0, load(PAGE, () -> {}));
        // The callbacks with codes 0, 3 and 1 for hwnd 3 are awaited; the argument of the code 3
        // callback is left out of the match.
        assertNotNull(console.await("jniWebBrowserCallback(3, 0, null)"));
        assertNotNull(console.await("jniWebBrowserCallback(3, 3, "));
        assertNotNull(console.await("jniWebBrowserCallback(3, 1, null)"));
        assertEquals(PAGE, TestApp.fromEngine(() -> ui.getUrl(3)));
        assertEquals("session=1", TestApp.fromEngine(() -> ui.getCookies(3)));

        // With true, executeJavascript waits for the value, so it runs on an engine thread. The
        // loop idles until the web view holds the script, and its callback is then answered with a
        // JSON string that comes back unchanged, quotes included.
        FutureTask<String> script = new FutureTask<>(() -> ui.executeJavascript(3, "document.title", true));
        new Thread(script, "engine").start();
        while (!"document.title".equals(shadowOf(web).getLastEvaluatedJavascript())) TestApp.idle();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Home\"");
        assertEquals("\"Home\"", TestApp.fromEngine(script::get));

        // Clearing the session empties the CookieManager singleton for the page; the idle lets the
        // posted work run first.
        TestApp.fromEngine(() -> { ui.clearWebBrowserSession(); return null; });
        TestApp.idle();
        assertNull(android.webkit.CookieManager.getInstance().getCookie(PAGE));
        // File access starts off; setAttribute(3, 1, 1) turns it on and returns 1.
        assertFalse(web.getSettings().getAllowFileAccess());
        assertEquals(1, (int) TestApp.fromEngine(() -> ui.setAttribute(3, 1, 1)));
        assertTrue(web.getSettings().getAllowFileAccess());
    }

    /** A request of the page's main frame, as the web view hands it to its client. */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // isForMainFrame is true for every request built here, the image request included, so
            // a main-frame check alone cannot tell the failure test's requests apart.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void thePagesBridgesAndLinksReachTheClipboardTheEngineAndTheirScreens() throws Exception {
        // The page's two JavaScript bridges, each looked up by the name it was added under.
        NemWebView.ClipboardInterface clipboard = (NemWebView.ClipboardInterface) shadowOf(web).getJavascriptInterface("JSInterface");
        // Copying puts the text on the system clipboard and raises the copied_to_clipboard toast.
        clipboard.copyToClipboard("copied text");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        NemWebView.MessageInterface messages = (NemWebView.MessageInterface) shadowOf(web).getJavascriptInterface("appInterface");
        // The WSSNomad message reaches the web socket callback with its JSON unchanged, while the
        // close message reaches the browser callback with code 5.
        TestApp.fromEngine(() -> { messages.postMessage("{\"method\":\"WSSNomad\",\"id\":1}"); return null; });
        TestApp.fromEngine(() -> { messages.postMessage("{\"method\":\"close\"}"); return null; });
        assertNotNull(console.await("jniWebSocketCallback(\"{\"method\":\"WSSNomad\",\"id\":1}\")"));
        assertNotNull(console.await("jniWebBrowserCallback(3, 5, \"{\"method\":\"close\"}\")"));

        assertTrue(page.shouldOverrideUrlLoading(web, request("notes://license")));
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.shouldOverrideUrlLoading(web, request("notes://eula")));
        assertEquals(Eula.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Another http page is not loaded by the web view: the client returns true, and the engine
        // gets the URL with code 4.
        assertTrue(page.shouldOverrideUrlLoading(web, request("http://127.0.0.1/other.html")));
        assertNotNull(console.await("jniWebBrowserCallback(3, 4, \"http://127.0.0.1/other.html\")"));
        // A local asset page is left for the web view to load.
        assertFalse(page.shouldOverrideUrlLoading(web, request("file:///android_asset/page.htm")));
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void onlyThePagesOwnFailuresFailTheLoadEachWithItsCode() throws Exception {
        // An error on an image and a 401 on the page still give 0, and the finished callback with
        // code 1 follows.
        assertEquals(0, load(PAGE + "?1", () -> {
            page.onReceivedError(web, request("http://127.0.0.1/missing.png"), error(WebViewClient.ERROR_FILE_NOT_FOUND, "gone"));
            page.onReceivedHttpError(web, request(PAGE), new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", Map.of(), null));
        }));
        assertNotNull(console.await("jniWebBrowserCallback(3, 1, null)"));

        // Two errors on the page give 2. The callback checked carries the first error's code and
        // description: ERROR_CONNECT is -6, so the text reads "-6:refused".
        assertEquals(2, load(PAGE + "?2", () -> {
            page.onReceivedError(web, request(PAGE), error(WebViewClient.ERROR_CONNECT, "refused"));
            page.onReceivedError(web, request(PAGE), error(WebViewClient.ERROR_TIMEOUT, "late"));
        }));
        assertNotNull(console.await("jniWebBrowserCallback(3, 2, \"-6:refused\")"));

        // A failed host lookup gives 2 as well, and also goes out with code 7 as an SSLError
        // message that carries -1009 and the description.
        assertEquals(2, load(PAGE + "?3", () -> page.onReceivedError(web, request(PAGE), error(WebViewClient.ERROR_HOST_LOOKUP, "no host"))));
        assertNotNull(console.await("jniWebBrowserCallback(3, 7, \"{\"method\":\"SSLError\",\"errorCode\":-1009,\"errorDescription\":\"no host\"}\")"));

        // A 500 on the page gives 3, where the 401 earlier gave 0.
        assertEquals(3, load(PAGE + "?4", () -> page.onReceivedHttpError(web, request(PAGE),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Map.of(), null))));

        String file = "file:/android_asset/missing.htm"; // a local page, which has no host
        // ERROR_FILE_NOT_FOUND is -14, giving "-14:gone"; on the page itself it fails the load,
        // which it did not do on the image.
        assertEquals(2, load(file, () -> page.onReceivedError(web, request(file), error(WebViewClient.ERROR_FILE_NOT_FOUND, "gone"))));
        assertNotNull(console.await("jniWebBrowserCallback(3, 2, \"-14:gone\")"));
    }
}
