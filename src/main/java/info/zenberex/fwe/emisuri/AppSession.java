/*
 * Holds the request headers and cookie map that the WebView and native HTTP calls share. It keeps
 * every page link inside the WebView by reloading that link with the app's headers.
 */
package info.zenberex.fwe.emisuri;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class AppSession extends WebViewClient {
    // WebViewとネイティブ通信で使うリクエストヘッダ
    public HashMap<String, String> headers;
    public MainActivity activity;
    // サーバーから受け取ったCookie
    public Map<String, String> cookies = new HashMap<String, String>();

    // ネイティブ通信用のCookieヘッダ
    public String getCookieHeader() {
        return activity.getCookieString();
    }

    // 画面遷移はWebView内でアプリのヘッダ付きで行う
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading tells the WebView the navigation is handled, so the link is
        // not opened a second time the default way.
        view.loadUrl(url, headers);
        return true;
    }
}
