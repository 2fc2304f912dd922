/*
 * Drives the Field activity under Robolectric and checks, through shadows, what it hands to
 * Android. This covers the page its WebView loads, how its WebViewClient serves or refuses URLs,
 * the intents it starts with or without a result, what it puts on the clipboard or writes to a
 * chosen document, and the JavaScript it evaluates. Each test begins from a freshly set-up Field
 * whose WebView and bridge object start() captures. Where Field waits for an activity result, the
 * test answers the recorded request with receiveResult, which calls back into Field as the system
 * would.
 */
package kr.galderel.field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FieldTest {
    /**
     * Origin of every URL Field serves; expected page and asset URLs are built from it.
     */
    private static final String HOME = "https://appassets.androidplatform.net/";
    private Field field;
    /**
     * Shadow of the activity: it records started intents and requests for a result, tells whether
     * the task was moved back, and injects results.
     */
    private ShadowActivity host;
    private WebView web;
    private Field.Bridge bridge;

    /** A request as the WebView makes it, for the WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // All other answers are fixed (GET, no redirect, with a gesture, no headers), so only the
        // URL and the main-frame flag vary; FieldLaunch reuses this helper.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Before public void start() {
        // setup() runs the whole lifecycle through resume and visible, so the WebView is built and
        // its first load already recorded.
        field = Robolectric.buildActivity(Field.class).setup().get();
        host = shadowOf(field);
        // Assumes the WebView is the first child of the content view; any other view placed there
        // first makes this cast fail.
        web = (WebView) ((ViewGroup) field.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow returns the object Field registered under this name, which is cast to its own
        // bridge type.
        bridge = (Field.Bridge) shadowOf(web).getJavascriptInterface("WorkyNative");
    }

    @Test public void startsOnTheAssistantPageWithTheBridge() {
        assertEquals(HOME + "field.html#assistant", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowContentAccess());
        assertNotNull(bridge);
        // The shadow WebView does not fetch pages, so the test asks the client directly, as a
        // main-frame request, for the URL it was told to load.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl(), true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
    }

    @Test public void servesAssetsUnderHomeAndAnEmpty404ForTheRest() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse script = client.shouldInterceptRequest(web, request(HOME + "field.js", false));
        assertEquals(200, script.getStatusCode());
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(script.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        // Another host, a path with a dot-dot segment (refused even though it would reduce to an
        // existing asset), and a missing file all get 404.
        for (String url : new String[]{"https://example.com/field.js", HOME + "x/../field.js", HOME + "missing.html"}) {
            WebResourceResponse refused = client.shouldInterceptRequest(web, request(url, false));
            assertEquals(url, 404, refused.getStatusCode());
            // read() returning -1 proves the refused body is empty, not just present.
            assertEquals(url, -1, refused.getData().read());
        }
    }

    @Test public void passesDialSmsAndMapLinksOnAndCancelsEveryNavigation() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each pair is a link and the intent action Field is expected to start for it.
        String[][] links = {{"tel:0101234", Intent.ACTION_DIAL}, {"sms:0101234", Intent.ACTION_SENDTO}, {"https://map.naver.com/p/search/x", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            // True means the WebView does not navigate itself; the link is handed to another app
            // instead.
            assertTrue(client.shouldOverrideUrlLoading(web, request(link[0], true)));
            Intent started = host.getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // An ordinary web page and a dial link from a subframe are also cancelled, but neither
        // starts anything.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:0101234", false)));
        assertNull(host.getNextStartedActivity());
    }

    @Test public void picksAPhotoForThePageOrNothingOnCancel() {
        // One-slot array so the lambda can record what it receives; after the photo is stored, a
        // later null shows the callback really ran on cancel.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        Uri photo = Uri.parse("content://media/external/images/1");
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, images));
        IntentForResult pick = host.getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // receiveResult finds the matching request and delivers the result to Field with the
        // request code pinned above.
        host.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, got[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, images);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test public void copyPutsTheTextOnTheClipboard() {
        bridge.copy("오늘 견적");
        assertEquals("오늘 견적", clipboard());
    }

    @Test public void promoteToInstaCopiesThenSendsThePickedPhotoWithTheText() {
        // A blank text, a 4001-character text and an unknown target are all expected to start
        // nothing.
        bridge.promote("insta", "  ");
        bridge.promote("insta", "가".repeat(4001));
        bridge.promote("tiktok", "새 메뉴");
        assertNull(host.getNextStartedActivity());
        // Field puts the text on the clipboard first, then asks for a photo with request code 13,
        // and only sends once the photo comes back.
        bridge.promote("insta", "새 메뉴");
        assertEquals("새 메뉴", clipboard());
        IntentForResult pick = host.getNextStartedActivityForResult();
        assertEquals(13, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/2");
        host.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent send = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("새 메뉴", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the picked content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void promoteToBlogSharesTheText() {
        bridge.promote("blog", "새 메뉴");
        Intent send = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.nhn.android.blog", send.getPackage());
        assertEquals("새 메뉴", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void promoteToLocalOpensTheAppOrAsksToInstallIt() {
        // With no launchable activity for the package, nothing starts and Field shows a toast
        // instead.
        bridge.promote("local", "새 메뉴");
        assertNull(host.getNextStartedActivity());
        assertEquals("홍보글을 복사했습니다. 해당 앱을 설치해 주세요.", ShadowToast.getTextOfLatestToast());

        ComponentName app = new ComponentName("com.towneers.www", "com.towneers.www.Main");
        // Registering an activity with a MAIN and LAUNCHER filter gives the package a launcher
        // entry, so the second call starts that component.
        shadowOf(field.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(field.getPackageManager()).addIntentFilterForActivity(app, launcher);
        bridge.promote("local", "새 메뉴");
        assertEquals(app, host.getNextStartedActivity().getComponent());
    }

    @Test public void kakaoSharesTheTextOrSaysItIsMissing() {
        bridge.kakao("새 메뉴");
        Intent send = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.kakao.talk", send.getPackage());
        assertEquals("새 메뉴", send.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // second call reaches Field's not-found toast.
        shadowOf(field.getApplication()).checkActivities(true);
        bridge.kakao("새 메뉴");
        assertEquals("카카오톡을 찾을 수 없어요. 문구를 복사해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void saveWritesTheDataToTheChosenDocument() {
        // The data has quotes, CRLF line ends and non-ASCII text; the comparison below shows it is
        // written unchanged as UTF-8.
        bridge.save("worky-quote.csv", "text/csv", "\"line\"\r\n\"3만원\"\r\n");
        IntentForResult create = host.getNextStartedActivityForResult();
        assertEquals(11, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("worky-quote.csv", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("\"line\"\r\n\"3만원\"\r\n", new String(written(create), StandardCharsets.UTF_8));
        assertEquals("저장했습니다.", ShadowToast.getTextOfLatestToast());

        // For this file name no create-document request is expected at all.
        bridge.save("Quote.csv", "text/csv", "x");
        assertNull(host.getNextStartedActivityForResult());
    }

    @Test public void posterDecodesTheJpegIntoTheChosenDocument() {
        // Encoded with NO_WRAP, so the bridge receives one unbroken Base64 line; the bytes written
        // must match the array exactly.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};
        bridge.poster(Base64.encodeToString(jpeg, Base64.NO_WRAP));
        IntentForResult create = host.getNextStartedActivityForResult();
        assertEquals(11, create.requestCode);
        assertEquals("image/jpeg", create.intent.getType());
        assertEquals("worky-post.jpg", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(jpeg, written(create));

        // Field cannot turn this string into image data, so it asks for no document and shows the
        // failure toast.
        bridge.poster("=/9j/");
        assertNull(host.getNextStartedActivityForResult());
        assertEquals("이미지를 저장하지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void dictatePassesTheFirstResultToThePage() {
        // The tag passed here comes back as the first argument of window.dictated.
        bridge.dictate("line");
        IntentForResult listen = host.getNextStartedActivityForResult();
        assertEquals(12, listen.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());
        assertEquals("ko-KR", listen.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("\"타일\" 3만원", "타일")));
        host.receiveResult(listen.intent, Activity.RESULT_OK, heard);
        // Only the first result is passed on, and its quotes are escaped inside a JavaScript
        // string literal, so "타일" 3만원 arrives as \"타일\" 3만원.
        assertEquals("window.dictated(\"line\",\"\\\"타일\\\" 3만원\")", shadowOf(web).getLastEvaluatedJavascript());

        // This tag is not accepted, so no recognizer is started.
        bridge.dictate("sing");
        assertNull(host.getNextStartedActivityForResult());
    }

    @Test public void backClosesWhatThePageHasOpenOrMovesTheTaskBack() {
        // Back asks the page through evaluated JavaScript; the test answers the callback itself:
        // "true" means the page closed something and the task stays, "false" means the task moves
        // back.
        field.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(host.isTaskMovedToBack());
        field.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(host.isTaskMovedToBack());
    }

    @Test public void padsThePageAboveTheKeyboard() {
        // A 700-pixel keyboard inset at the bottom is expected to become 700 pixels of bottom
        // padding on the WebView.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700)).build());
        assertEquals(700, web.getPaddingBottom());
    }

    private String clipboard() {
        // Reads the first item of the primary clip; this throws if Field never set a clip.
        return ((ClipboardManager) field.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Answers a create-document request with a URI and returns what Field wrote there. */
    private byte[] written(IntentForResult create) {
        // The URI is arbitrary; the output stream must be registered before the result is
        // delivered, because Field writes as soon as the result arrives and the shadow resolver
        // has no stream for an unregistered URI.
        Uri doc = Uri.parse("content://documents/doc/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(field.getContentResolver()).registerOutputStream(doc, out);
        host.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(doc));
        return out.toByteArray();
    }
}
