package kr.galderel.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldTest {
    /** A request as the WebView makes it, for the WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void startsOnTheAssistantPageWithTheBridge() {
        Field field = Robolectric.buildActivity(Field.class).setup().get();
        WebView web = (WebView) ((ViewGroup) field.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://appassets.androidplatform.net/field.html#assistant", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowContentAccess());
        assertNotNull(shadowOf(web).getJavascriptInterface("WorkyNative"));
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl(), true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
    }
}
