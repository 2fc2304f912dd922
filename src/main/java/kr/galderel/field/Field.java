/*
 * Hosts a web app packaged in the APK's assets inside a full-screen WebView, and gives its scripts
 * a native bridge for sharing, saving, picking files, dictation and printing. Requests under HOME
 * are served from assets with a fixed Content-Security-Policy, and every other request gets an
 * empty 404. Main-frame links are never followed by the WebView itself, and only map, dial and SMS
 * links are passed to other apps. Bridge methods check their arguments, move to the UI thread,
 * store one pending operation in a field and launch an activity with a request code.
 * onActivityResult reads that field by code (10 to 13) and clears it.
 */
package kr.galderel.field;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Field extends Activity {
    /**
     * Prefix that every served URL must start with, and the origin of the first page loaded.
     */
    private static final String HOME = "https://appassets.androidplatform.net/";
    private WebView web;
    /**
     * File-chooser callback waiting for request 10. It is answered with null whenever it is
     * replaced or cannot be served, and it is set to null once answered.
     */
    private ValueCallback<Uri[]> chooser;

    private void info(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * Code 0 starts the activity without expecting a result, and any other code routes the result
     * to onActivityResult. It returns false after showing a toast on any exception, so callers can
     * roll back the state they stored.
     */
    private boolean launch(Intent intent, int code) { try { if (code == 0) startActivity(intent); else startActivityForResult(intent, code); return true; } catch (Exception e) { info("이 작업을 지원하는 앱을 찾지 못했습니다."); return false; } }

    /**
     * Channel package and post text kept between promote("insta") and the request-13 result.
     */
    private String postPackage;
    private String postBody;
    /**
     * Bytes waiting for the document the user chooses under request 11. save and poster both fill
     * this field, so a later call replaces an earlier pending one.
     */
    private byte[] saving;
    /**
     * Dictation mode, sent back as the first argument of window.dictated.
     */
    private String editId;

    /**
     * Fallback used after the text is already on the clipboard. It opens the app's launcher entry,
     * or shows a toast when no launch intent exists for the package.
     */
    private void openChannel(String pkg) {
        Intent entry = getPackageManager().getLaunchIntentForPackage(pkg);
        if (entry == null) { info("홍보글을 복사했습니다. 해당 앱을 설치해 주세요."); return; }
        info("작성 화면에 복사된 문구를 붙여 넣으세요.");
        launch(entry, 0);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        setContentView(web);
        // On API 30 and above, padding by system bars, cutout and IME keeps the page clear of the
        // keyboard. Older versions get no padding.
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets inset = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            }
            return insets;
        });

        WebSettings set = web.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);
        set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Every public @JavascriptInterface method of Bridge can be called by any script the page
        // loads, under the name WorkyNative.
        web.addJavascriptInterface(new Bridge(), "WorkyNative");

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                if (!uri.toString().startsWith(HOME)) return missing();
                // getPath starts with "/", so dropping one character gives the asset path. For
                // example, HOME + "css/app.css" becomes "css/app.css". HOME alone gives "", which
                // fails the pattern below and returns 404.
                String path = uri.getPath().substring(1);
                // 에셋 경로에 쓰는 문자만 허용하고 상위 경로 이동은 막는다.
                if (!path.matches("[a-zA-Z0-9_./-]+") || path.contains("..")) return missing();
                // With no dot, lastIndexOf gives -1, so ext is the whole path. For example,
                // "LICENSE" yields ext "LICENSE" and falls through to octet-stream unless the map
                // knows it.
                String ext = path.substring(path.lastIndexOf('.') + 1);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                // 기본 매핑에 없거나 맞지 않는 확장자는 직접 지정한다.
                if ("js".equals(ext)) mime = "application/javascript";
                if ("woff2".equals(ext)) mime = "font/woff2";
                if ("svg".equals(ext)) mime = "image/svg+xml";
                if ("webmanifest".equals(ext)) mime = "application/manifest+json";
                if (mime == null) mime = "application/octet-stream";
                try {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Security-Policy",
                        "default-src 'self'; img-src 'self' data: blob:; style-src 'self' 'unsafe-inline'; frame-src 'none'; object-src 'none'; base-uri 'none'");
                    // A missing asset makes open throw, and the catch turns that into the same
                    // 404.
                    return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, getAssets().open(path));
                } catch (Exception ignored) {
                    return missing();
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Returning true on every path cancels all navigations. Subframe loads are dropped
                // outright, and unmatched main-frame links are dropped silently.
                if (!req.isForMainFrame()) return true;
                String scheme = uri.getScheme();
                if ("https".equals(scheme) && "map.naver.com".equals(uri.getHost())) launch(new Intent(Intent.ACTION_VIEW, uri), 0);
                if ("tel".equals(scheme)) launch(new Intent(Intent.ACTION_DIAL, uri), 0);
                if ("sms".equals(scheme)) launch(new Intent(Intent.ACTION_SENDTO, uri), 0);
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Any earlier pending chooser is cancelled before it is replaced.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                boolean image = Arrays.toString(params.getAcceptTypes()).contains("image");
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(image ? "image/*" : "*/*").addCategory(Intent.CATEGORY_OPENABLE);
                if (!launch(pick, 10)) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
        });

        web.loadUrl(HOME + "field.html#assistant");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Both RESULT_OK and a non-null intent are needed before any branch reads data.
        boolean ok = result == RESULT_OK && data != null;
        if (request == 13) {
            // 고른 사진과 홍보글을 인스타그램으로 보낸다.
            Uri image = ok ? data.getData() : null;
            // Nothing is sent unless the picked URI uses the content scheme and the stored package
            // is the one mapped from "insta". The stored state is cleared either way.
            if (image != null && "content".equals(image.getScheme()) && "com.instagram.android".equals(postPackage)) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, image).putExtra(Intent.EXTRA_TEXT, postBody).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setPackage(postPackage);
                // The ClipData carries the stream URI so that FLAG_GRANT_READ_URI_PERMISSION
                // covers it for the receiving app.
                send.setClipData(ClipData.newRawUri("사진", image));
                // If sending fails, the app is just opened. The text is already on the clipboard
                // because promote copied it.
                if (!launch(send, 0)) openChannel(postPackage);
            }
            postPackage = null;
            postBody = null;
        }
        if (request == 10 && chooser != null) {
            Uri[] picked = null;
            Uri file = ok ? data.getData() : null;
            // A cancel, or a URI that is not a content URI, delivers null to the page, which means
            // nothing was picked.
            if (file != null && "content".equals(file.getScheme())) picked = new Uri[]{file};
            chooser.onReceiveValue(picked);
            chooser = null;
        }
        // The buffer is written only on success, but it is cleared on cancel and on failure too.
        if (request == 11 && saving != null) {
            if (ok && data.getData() != null) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    out.write(saving);
                    info("저장했습니다.");
                } catch (Exception e) { info("저장하지 못했습니다."); }
            }
            saving = null;
        }
        if (request == 12 && ok) {
            ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (words != null && !words.isEmpty()) {
                // Only the first recognition result is used. JSONObject.quote turns both values
                // into JavaScript string literals, so quotes in the spoken text cannot break the
                // call.
                web.evaluateJavascript("window.dictated(" + JSONObject.quote(editId) + "," + JSONObject.quote(words.get(0)) + ")", null);
            }
        }
    }

    /** 열린 대화상자나 분할 화면을 먼저 닫고, 닫을 것이 없으면 앱을 뒤로 보낸다. */
    @Override public void onBackPressed() {
        // The script closes an open dialog or clicks the mobile control of an open split view, and
        // returns true if it did either. The callback receives the result encoded as JSON, so any
        // value other than "true" moves the task back without finishing the activity.
        web.evaluateJavascript("(function(){const d=document.querySelector('dialog[open]'); if(d){d.close();return true;}const b=document.querySelector('.split.open .mobile'); if(b){b.click();return true;}return false;})()", value -> {
            if (!"true".equals(value)) moveTaskToBack(true);
        });
    }

    @Override public void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }

    public final class Bridge {
        /** JS 콜백은 워커 스레드로 온다. Activity/View API는 반드시 메인 스레드로 넘긴다. */
        @JavascriptInterface public void copy(String text) {
            runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Worky", text)));
        }

        @JavascriptInterface public void promote(String channel, String body) {
            // Blank bodies and bodies over 4000 characters are ignored without notice, and so is
            // an unknown channel. The clipboard copy runs before any channel branch, so every
            // fallback relies on it.
            if (body == null || body.trim().isEmpty() || body.length() > 4000) return;
            final String pkg = "insta".equals(channel) ? "com.instagram.android" : "blog".equals(channel) ? "com.nhn.android.blog" : "local".equals(channel) ? "com.towneers.www" : null;
            if (pkg == null) return;
            runOnUiThread(() -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("홍보글", body));
                if ("insta".equals(channel)) {
                    postPackage = pkg;
                    postBody = body;
                    launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 13);
                } else if ("blog".equals(channel)) {
                    try {
                        // The "blog" channel tries a direct text share to the package first, and
                        // opens the app if that throws.
                        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body).setPackage(pkg));
                    } catch (Exception e) { openChannel(pkg); }
                } else {
                    // The "local" channel only copies the text and opens the app.
                    openChannel(pkg);
                }
            });
        }

        @JavascriptInterface public void kakao(String body) {
            // The limit is 2000 characters. No clipboard copy is made here, which is why both
            // failure toasts ask the user to copy the text.
            if (body == null || body.trim().isEmpty() || body.length() > 2000) return;
            runOnUiThread(() -> {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body).setPackage("com.kakao.talk");
                try { startActivity(share); }
                catch (ActivityNotFoundException e) { info("카카오톡을 찾을 수 없어요. 문구를 복사해 주세요."); }
                catch (SecurityException e) { info("공유할 수 없어요. 문구를 복사해 주세요."); }
            });
        }

        @JavascriptInterface public void save(String name, String mime, String data) {
            // The name must be lowercase letters, digits and hyphens plus one of three extensions.
            // For example, "quote-2.csv" passes, while "Quote.csv" and "a.txt" do not. The name
            // and mime are checked separately, not against each other.
            if (!name.matches("[a-z0-9-]+\\.(csv|ics|json)") || !Arrays.asList("text/csv", "text/calendar", "application/json").contains(mime)) return;
            runOnUiThread(() -> {
                // The bytes are stored before launching so that the request-11 handler finds them,
                // and they are cleared if no app can create the document.
                saving = data.getBytes(StandardCharsets.UTF_8);
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name);
                if (!launch(create, 11)) saving = null;
            });
        }

        /** base64로 받은 포스터 이미지를 디코드해 사용자가 고른 위치에 저장한다. */
        @JavascriptInterface public void poster(String jpeg) {
            // The cap of 2,000,000 base64 characters allows at most about 1,500,000 decoded bytes
            // (2,000,000 × 3 / 4).
            if (jpeg == null || jpeg.length() > 2_000_000) return;
            runOnUiThread(() -> {
                try {
                    // Malformed base64 makes decode throw, and the catch clears the buffer.
                    saving = Base64.decode(jpeg, Base64.DEFAULT);
                    if (!launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/jpeg").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "worky-post.jpg"), 11)) saving = null;
                } catch (Exception e) { saving = null; info("이미지를 저장하지 못했습니다."); }
            });
        }

        /** 음성 인식을 띄우고, 결과는 onActivityResult(12)에서 해당 입력 칸으로 돌려준다. */
        @JavascriptInterface public void dictate(String mode) {
            // Only three modes are accepted, and the mode becomes the id that window.dictated
            // receives later.
            if (!"line".equals(mode) && !"say".equals(mode) && !"askWorky".equals(mode)) return;
            runOnUiThread(() -> {
                editId = mode;
                launch(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true), 12);
            });
        }

        /** 현재 화면을 견적서로 인쇄한다. */
        @JavascriptInterface public void print() {
            // Prints what the WebView currently renders, through the system print dialog.
            runOnUiThread(() -> ((PrintManager) getSystemService(PRINT_SERVICE))
                .print("Worky 견적서", web.createPrintDocumentAdapter("견적서"), null));
        }
    }

    /**
     * Shared empty-body 404 for every refused or unreadable request.
     */
    private WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, new ByteArrayInputStream(new byte[0]));
    }
}
