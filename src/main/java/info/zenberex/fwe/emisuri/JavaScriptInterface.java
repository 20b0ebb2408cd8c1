package info.zenberex.fwe.emisuri;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

// WebViewのページから呼ばれるネイティブ機能（window.android）
public class JavaScriptInterface {
    private final MainActivity activity;
    private final WebView webView;
    private final HashMap<String, String> requestHeaders;

    public JavaScriptInterface(MainActivity activity, WebView webView, HashMap<String, String> requestHeaders) {
        this.activity = activity;
        this.webView = webView;
        this.requestHeaders = requestHeaders;
    }

    // 地域指定ページで地域を選択
    @JavascriptInterface
    public void setRegion(final String region) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtil.logDebug("地域選択: " + region);
                AppUtil.setRegion(region);
                activity.initTrackingAndDownload();
            }
        });
    }

    @JavascriptInterface
    public void playBgm(final String action, final String file) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.playBgm(action, file);
            }
        });
    }

    @JavascriptInterface
    public void playVoice(final String action, final String file) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.playVoice(action, file);
            }
        });
    }

    @JavascriptInterface
    public void setBgmVolume(final float volume) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setBgmVolume(volume);
            }
        });
    }

    @JavascriptInterface
    public void setVoiceVolume(final float volume) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setVoiceVolume(volume);
            }
        });
    }

    @JavascriptInterface
    public void loadProductList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadProductList();
            }
        });
    }

    @JavascriptInterface
    public void startPurchase(final String productId, final String paymentId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startPurchase(productId, paymentId);
            }
        });
    }

    @JavascriptInterface
    public void showAd(final String adName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showAd(adName);
            }
        });
    }

    // 広告ボタンを隠して動画再生。argsは再生完了時にadmob.get<name>(args)へ渡す
    @JavascriptInterface
    public void hideAdAndShow(final String adName, final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.admobArgs = args;
                activity.hideAdAndShow(adName);
            }
        });
    }
}
