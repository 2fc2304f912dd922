/*
 * The start: Robolectric, standing in for the phone, launches Field as Android would, and this
 * prints what Field's WebViewClient answers for the page the WebView was told to load. Run it with
 * `mvn -q test -Dtest=FieldLaunch`; its name keeps it out of `mvn test`.
 */
package kr.galderel.field;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldLaunch {
    @Test public void launch() throws Exception {
        Field field = Robolectric.buildActivity(Field.class).create().start().resume().get();
        WebView web = (WebView) ((ViewGroup) field.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, FieldTest.request(url, true));
        System.out.println("URL: " + url);
        System.out.println("Status: " + page.getStatusCode() + " " + page.getReasonPhrase());
        System.out.println("MIME type: " + page.getMimeType());
        System.out.println("Content-Security-Policy: " + (page.getResponseHeaders() == null ? null : page.getResponseHeaders().get("Content-Security-Policy")));
        BufferedReader lines = new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8));
        for (int i = 0; i < 10; i++) {
            String line = lines.readLine();
            if (line == null) break;
            System.out.println(line);
        }
    }
}
