/*
 * Exposes native features to page JavaScript as window.android. WebView calls these methods on a
 * background thread, so each one posts its work through runOnUiThread before touching
 * MainActivity. Calls therefore run on the UI thread in the order the page makes them.
 */
package info.zenberex.fwe.emisuri;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

// WebViewのページから呼ばれるネイティブ機能（window.android）。webView、requestHeadersはMainActivity側で使う
public class JavaScriptInterface {
    private final MainActivity activity;

    public JavaScriptInterface(MainActivity activity, WebView webView, HashMap<String, String> requestHeaders) {
        this.activity = activity;
    }

    // 地域指定ページで地域を選択
    @JavascriptInterface
    public void setRegion(String region) {
        // Saving the region comes first in the same UI-thread task, so it is already stored when
        // initTrackingAndDownload starts.
        activity.runOnUiThread(() -> {
            AppUtil.logDebug("地域選択: " + region);
            AppUtil.setRegion(region);
            activity.initTrackingAndDownload();
        });
    }

    @JavascriptInterface
    public void playBgm(String action, String file) {
        activity.runOnUiThread(() -> activity.playBgm(action, file));
    }

    @JavascriptInterface
    public void playVoice(String action, String file) {
        activity.runOnUiThread(() -> activity.playVoice(action, file));
    }

    @JavascriptInterface
    public void setBgmVolume(float volume) {
        activity.runOnUiThread(() -> activity.setBgmVolume(volume));
    }

    @JavascriptInterface
    public void setVoiceVolume(float volume) {
        activity.runOnUiThread(() -> activity.setVoiceVolume(volume));
    }

    @JavascriptInterface
    public void loadProductList() {
        activity.runOnUiThread(() -> activity.loadProductList());
    }

    @JavascriptInterface
    public void startPurchase(String productId, String paymentId) {
        activity.runOnUiThread(() -> activity.startPurchase(productId, paymentId));
    }

    @JavascriptInterface
    public void showAd(String adName) {
        activity.runOnUiThread(() -> activity.showAd(adName));
    }

    // 広告ボタンを隠して動画再生。argsは再生完了時にadmob.get<name>(args)へ渡す
    @JavascriptInterface
    public void hideAdAndShow(String adName, String args) {
        activity.runOnUiThread(() -> {
            // admobArgs is set just before hideAdAndShow in the same task, and a later call
            // overwrites it. In AdTest, "'gem',5" ends up as
            // javascript:admob.getJpRewardVideoOne('gem',5).
            activity.admobArgs = args;
            activity.hideAdAndShow(adName);
        });
    }
}
