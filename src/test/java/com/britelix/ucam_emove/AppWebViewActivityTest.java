/*
 * Drives AppWebViewActivity under Robolectric against the local stub server started in setUp: each
 * page first checks the network, then loads a URL chosen by its viewtype extra, the shop page
 * adding the stored user id. It also checks that back walks the web view's history before closing,
 * that an unreachable server shows a toast and closes without loading anything, that a zero
 * viewtype closes at once, and that non-http links go to other apps as VIEW intents. waitFor is
 * needed because loading waits for the background check.
 */
package com.britelix.ucam_emove;

import static com.britelix.ucam_emove.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Rebinds the AppPreference singleton to this test's application; otherwise it would still
        // point at a previous test's context.
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
    }

    private static AppWebViewActivity open(int viewType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebViewActivity.class)
                .putExtra("viewtype", viewType);
        // setup() runs create, start, resume and visible, so onCreate's work has already begun
        // when the activity is returned.
        return Robolectric.buildActivity(AppWebViewActivity.class, intent).setup().get();
    }

    private static String title(AppWebViewActivity activity) {
        return ((TextView) activity.findViewById(R.id.app_title)).getText().toString();
    }

    @Test
    public void pagesLoadTheirUrlAfterTheInternetCheck() {
        AppWebViewActivity page = open(4);
        assertEquals(page.getString(R.string.prompt_xukexieyi), title(page));
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.suport_webview));
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals("http://api.camvendor.example/ucam/ddyhxy.html?productid=100002", web.getLastLoadedUrl());

        // The shop page, viewtype 7, puts the stored user id into its URL, so the id must be set
        // before the page opens.
        AppPreference.get().setUserId("10042");
        page = open(7);
        assertEquals(page.getString(R.string.forum_gfsc), title(page));
        ShadowWebView shop = shadowOf((WebView) page.findViewById(R.id.suport_webview));
        waitFor(() -> shop.getLastLoadedUrl() != null);
        assertEquals("http://api.camvendor.example/ucam/jump_shop.php?product_id=100002&user_id=10042",
                shop.getLastLoadedUrl());

        // Two history entries let the web view go back once: the first back click goes back inside
        // the page, the second finds no history left and finishes the activity.
        shop.pushEntryToHistory(shop.getLastLoadedUrl());
        shop.pushEntryToHistory("http://api.camvendor.example/ucam/next.html");
        page.findViewById(R.id.app_back).performClick();
        assertEquals(1, shop.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.app_back).performClick();
        assertTrue("with no history left, back closes", page.isFinishing());
    }

    @Test
    public void noInternetToastsAndCloses() {
        // Set before opening, so the page's network check already finds no server.
        TestSupport.serverUnreachable();
        AppWebViewActivity page = open(1);
        waitFor(page::isFinishing);
        assertEquals(page.getString(R.string.user_not_connected_net), ShadowToast.getTextOfLatestToast());
        // When the check fails nothing is loaded at all.
        assertEquals(null, shadowOf((WebView) page.findViewById(R.id.suport_webview)).getLastLoadedUrl());
    }

    @Test
    public void noViewTypeCloses() {
        // Viewtype 0 picks no page, so the activity is finishing as soon as setup returns, with no
        // waiting.
        assertTrue(open(0).isFinishing());
    }

    @Test
    public void nonHttpLinksGoOutAsViewIntents() {
        AppWebViewActivity page = open(2);
        WebView webView = page.findViewById(R.id.suport_webview);
        ShadowWebView web = shadowOf(webView);
        // false lets the web view load http and https links itself; true means the activity took
        // the link, here by starting an ACTION_VIEW intent with the same URI.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/help"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("tel:10086"), out.getData());
    }
}
