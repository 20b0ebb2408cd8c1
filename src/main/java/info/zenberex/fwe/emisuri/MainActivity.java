/*
 * Hosts a hybrid game client in which a WebView shows the server's pages while native code handles
 * background music and voice, in-app purchases, Tapjoy ad placements and AppsFlyer tracking.
 * Startup runs onCreate, then the surface callback, then startIntroVideo and
 * initTrackingAndDownload, which downloads files and finally loads the top page or resends an
 * unfinished payment. The purchase path runs startPurchase, setupBilling, the inventory query, the
 * purchase flow and sendPaymentToServer, which posts the receipt, consumes it and reports it. Page
 * scripts reach the native side through a JavaScript interface. Worker threads report back through
 * mainHandler or webView.post, because views may only be touched on the UI thread.
 */
package info.zenberex.fwe.emisuri;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.emisuri.billing.IabHelper;
import info.zenberex.fwe.emisuri.billing.IabResult;
import info.zenberex.fwe.emisuri.billing.Inventory;
import info.zenberex.fwe.emisuri.billing.Purchase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Tapjoy placement and video listener, so every placement it creates
 * reports back to the callbacks below.
 */
public class MainActivity extends Activity implements TJPlacementListener, TJPlacementVideoListener {
    String currentUrl;
    CookieManager cookieManager;
    // Webviewのインスタンス
    public WebView webView = null;
    // WebViewのクライアント
    public AppSession session = new AppSession();

    /**
     * The name of the sound now loaded; playBgm and playVoice compare against it to skip a repeat
     * request, and the stop methods reset it to "" so the same file can be played again.
     */
    String bgmName = "";
    String voiceName = "";
    String socialId = "";
    /**
     * Set by startPurchase before billing starts; the inventory and purchase listeners read it to
     * pick which SKU to look up and accept.
     */
    String productId;
    /**
     * Base of the developer payload and the paymentId field sent with the receipt.
     */
    String paymentId;
    /**
     * Inserted unquoted between the parentheses of the script built in notifyAdmobEvent.
     */
    String admobArgs;

    private SharedPreferences prefs;
    /**
     * One map shared by the WebView loads, the JavaScript interface, AppSession and the native
     * HTTP requests, so any header added here reaches all of them.
     */
    private HashMap<String, String> requestHeaders;

    // 再生中の効果音のハンドル保持・音量設定などに使用
    MediaPlayer bgmPlayer;
    /**
     * True only when pauseAudio paused a playing player, so resumeAudio restarts only what it
     * paused, not a stopped or finished one.
     */
    boolean bgmPaused;
    MediaPlayer voicePlayer;
    boolean voicePaused;
    // Video
    private MediaPlayer videoPlayer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;

    private ImageView loadingView;

    // Billing
    IInAppBillingService billingService;
    HashMap<String, String> productList;
    private IabHelper iabHelper;

    /**
     * Created during construction on the main thread, so Runnables posted to it run on the UI
     * thread; background threads use it for view and WebView work.
     */
    final Handler mainHandler = new Handler();

    /**
     * Last key passed to requestRewardLoad; it stays set, so a repeat request for the same key
     * returns early.
     */
    String pendingAdKey = "";

    TJPlacement defaultPlacement;
    TJPlacement jpPlacementOne;
    TJPlacement jpPlacementTwo;

    /**
     * Ensures Tapjoy and AppsFlyer are set up once per activity instance; later calls to
     * initTrackingAndDownload only request placements again.
     */
    boolean appsFlyerStarted = false;

    /**
     * Pauses each player only if it is actually playing and sets its flag, so an idle player is
     * left alone and is not restarted on resume.
     */
    private void pauseAudio() {
        if (bgmPlayer != null) {
            if(bgmPlayer.isPlaying()) {
                bgmPlayer.pause();
                bgmPaused = true;
            }
        }
        if (voicePlayer != null) {
            if(voicePlayer.isPlaying()) {
                voicePlayer.pause();
                voicePaused = true;
            }
        }
    }

    /**
     * Resends a purchase whose data was saved by purchaseToMap but not yet confirmed by the
     * server, for example after the app was killed mid-payment, and returns true when a resend
     * started.
     */
    private boolean restorePaymentBackup() {
        Gson gson = new Gson();
        String json = prefs.getString("PAYMENT_BACKUP", null);
        // Restore preferences
        Map<String, String> backupData = gson.fromJson(json, Map.class);
        if(backupData != null) {
            sendPaymentToServer(backupData);
            return true;
        }
        return false;
    }

    /**
     * Restarts only the players that pauseAudio paused and clears their flags, so a second call
     * does nothing.
     */
    private void resumeAudio() {
        if (bgmPlayer != null && bgmPaused) {
            bgmPlayer.start();
            bgmPaused = false;
        }
        if (voicePlayer != null && voicePaused) {
            voicePlayer.start();
            voicePaused = false;
        }
    }

    /**
     * Tears the player down completely and clears bgmName, which lets a later playBgm of the same
     * file pass the duplicate check.
     */
    private void stopBgm() {
        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) {
                bgmPlayer.stop();
            }
            // reset and release free the native player; the field is nulled so the null checks in
            // the other audio methods treat it as gone.
            bgmPlayer.reset();
            bgmPlayer.release();
            bgmPlayer = null;
            bgmName = "";
            bgmPaused = false;
        }
    }

    /**
     * Also used as the voice completion handler, so a finished voice is released at once and can
     * be played again.
     */
    private void stopVoice() {
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayer.stop();
            }
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
            voiceName = "";
            voicePaused = false;
        }
    }

    /**
     * Runs once billing setup has finished and the owned items are known, and decides whether to
     * resend or to buy.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            AppUtil.logDebug("購入済みアイテムの取得完了");
            // onDestroy nulls iabHelper, so a callback that arrives after the activity is gone
            // returns here without acting.
            if (iabHelper == null) {
                return;
            }
            if (result.isFailure()) {
                AppUtil.logDebug("購入済みアイテムの取得失敗");
                return;
            }
            AppUtil.logDebug("購入済みアイテムの取得成功");

            // An item still listed as owned has not been consumed yet, so its receipt is sent to
            // the server again instead of starting a new purchase.
            Purchase purchase = inv.getPurchase(productId);
            if (purchase != null) {
                // 既に購入しているとき
                AppUtil.logDebug("商品を購入済みです。");
                Map<String, String> data = purchaseToMap(purchase);
                sendPaymentToServer(data);
            } else {
                AppUtil.logError("requestBilling");
                // 一度も購入していないとき。戻り値チェックはpurchaseFinishedListenerで行う。
                launchPurchase(11000);
            }
        }
    };

    /**
     * The first call creates the helper and runs setup asynchronously before the inventory query;
     * later calls reuse the set-up helper and query at once, so startPurchase must fill productId
     * and paymentId before calling this.
     */
    private void setupBilling() {
        if (iabHelper == null) {
            // Billingセットアップ
            iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    AppUtil.logDebug("セットアップ完了");
                    if (result.isSuccess()) {
                        // Setup can finish after onDestroy has nulled the helper, so the query is
                        // skipped in that case.
                        if (iabHelper == null) {
                            return;
                        }
                        AppUtil.logDebug("セットアップ成功。購入済みアイテムを取得する");
                        iabHelper.queryInventoryAsync(queryInventoryListener);
                    } else {
                        AppUtil.logDebug("セットアップ失敗");
                    }
                }
            });
        } else {
            // セットアップ済みの場合はそのまま購入処理
            iabHelper.queryInventoryAsync(queryInventoryListener);
        }
    }

    /**
     * Receives the outcome of launchPurchaseFlow; only a success for the SKU currently being
     * bought is saved and sent to the server.
     */
    private IabHelper.PurchaseFinishedListener purchaseListener =
            new IabHelper.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(IabResult result, Purchase purchase) {
                    AppUtil.logDebug("購入結果 result:"+ result + ", purchase: "+ purchase);
                    if (iabHelper == null) {
                        return;
                    }
                    if (result.isFailure()) {
                        AppUtil.logDebug("購入失敗");
                    } else {
                        AppUtil.logDebug("購入成功");
                        // Guards against a result for a different SKU than the one set by
                        // startPurchase; such a result is dropped without being sent.
                        if (purchase.getSku().equals(productId)) {
                            AppUtil.logDebug("PRODUCT_ID： " + productId);
                            AppUtil.logDebug("INAPP_PURCHASE_DATA JSON： " + purchase.getOriginalJson());
                            Map<String, String> data = purchaseToMap(purchase);
                            sendPaymentToServer(data);
                        }
                    }
                }
            };

    /**
     * Holds the raw billing service binder used by sendPaymentToServer to consume purchases and by
     * the SKU detail queries; it is null until the bind completes and again after a disconnect.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    // Video Play
    // media player 設定用コールバック
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // When the video surface exists, the overlay fades from opaque to clear, starting 500 ms
        // later and lasting 1000 ms, so it is clear about 1.5 s after the surface appears; then
        // the intro continues.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // 動画準備完了のfadeアウト
            try {
                // ImageViewの取得
                final ImageView videoFade = findViewById(R.id.videoFadeView);
                // アニメーション定義。引数は開始透過度、終了透過度。
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                // アニメーション開始時刻
                animation.setStartOffset(500);
                // アニメーション実行継続時間
                animation.setDuration(1000);
                // アニメーション実行後の状態を保持。
                animation.setFillAfter(true);
                // スタート！
                videoFade.startAnimation(animation);
                // startIntroVideo runs in the same try, so an IllegalArgumentException,
                // SecurityException or IllegalStateException it throws is caught and printed here.
                startIntroVideo();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        // Releases the video player when its surface goes away, since the player cannot render
        // without it, and nulls it so startIntroVideo's null check skips it.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // メモリ解放
            if (videoPlayer != null) {
                videoPlayer.release();
                videoPlayer = null;
            }
        }
    };

    // Tapjoy Video Listener
    // ビデオ終了時
    @Override
    public void onVideoComplete(TJPlacement placement) {
        // Only the JP placements get this activity as video listener, so this fires for them; it
        // restores the audio that hideAdAndShow paused and tells the page the reward is due.
        AppUtil.logDebug("Video has completed for: " + placement.getName());
        resumeAudio();
        notifyAdmobEvent(placement.getName());
    }

    // ビデオエラー
    @Override
    public void onVideoError(TJPlacement placement, String errorMessage) {
        AppUtil.logDebug("Video error: " + errorMessage + " for " + placement.getName());
    }

    // ビデオ開始時
    @Override
    public void onVideoStart(TJPlacement placement) {
        AppUtil.logDebug("Video has started has started for: " + placement.getName());
    }

    /**
     * Saves the voice volume for later players, applies it to the current one, and pushes it to
     * the page's script; MediaPlayer.setVolume takes 0.0 to 1.0.
     */
    public void setVoiceVolume(float volume) {
        // 設定変更対応
        // Get a SharedPreferences editor
        SharedPreferences.Editor editor = prefs.edit();
        // Store
        editor.putFloat("VOICE_VOLUME", volume);
        editor.apply();
        if (voicePlayer != null) {
            voicePlayer.setVolume(volume, volume);
        }
        updateSeVolumeScript();
    }

    /**
     * Registering surfaceCallback is what later starts the intro sequence, because surfaceCreated
     * calls startIntroVideo.
     */
    void initSurfaceView() {
        // Video PlayマルチバッファSurfaceView
        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * Does nothing until Tapjoy is connected; onTapjoyConnectSuccess calls it after connect, and
     * initTrackingAndDownload calls it on later starts.
     */
    void requestPlacements() {
        if (Tapjoy.isConnected()) {
            AppUtil.logDebug("--- Get Placement --");
            // Default Placement初期化
            defaultPlacement = Tapjoy.getPlacement(AppUtil.defaultPlacementName, this);
            defaultPlacement.requestContent();
            // JPのみ広告２利用
            if (AppUtil.getRegion().equals("JP")){
                // The two extra placements exist only in the JP region, and only they get the
                // video listener.
                jpPlacementOne = Tapjoy.getPlacement(AppUtil.placementNameOne, this);
                jpPlacementOne.setVideoListener(this);
                jpPlacementOne.requestContent();
                jpPlacementTwo = Tapjoy.getPlacement(AppUtil.placementNameTwo, this);
                jpPlacementTwo.setVideoListener(this);
                jpPlacementTwo.requestContent();
            }
        }
    }

    /**
     * Connects asynchronously; the result goes to onTapjoyConnectFailure or
     * onTapjoyConnectSuccess.
     */
    void connectTapjoy() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        // GCM Sender IDをセット
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
        Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {

            @Override
            public void onConnectFailure() {
                onTapjoyConnectFailure();
            }

            @Override
            public void onConnectSuccess() {
                onTapjoyConnectSuccess();
            }
        });
    }

    public void onTapjoyConnectFailure() {
        AppUtil.logError("Tapjoy SDK connect fail");
    }

    /**
     * Sets the user ID only when a social ID is known, then fetches placements, which
     * requestPlacements allows only once connected.
     */
    public void onTapjoyConnectSuccess() {
        // Tapjoyトラッキング
        AppUtil.logDebug("Tapjoy SDK connected");
        // TapjoyセットActivity
        Tapjoy.setActivity(this);
        // ソーシャルIDあるとき
        if (socialId != null) {
            Tapjoy.setUserID(socialId);
        }
        requestPlacements();
    }

    /**
     * Lets the billing helper consume its own result codes, such as 11000 from launchPurchase, and
     * passes any other result to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(TJPlacement placement) {
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        AppUtil.logDebug("onContentDismiss for placement " + placement.getName());
        // A dismissed placement's content is used up, so the default placement is asked for new
        // content so it can be shown again.
        if (placement.getName().equals(AppUtil.defaultPlacementName)) {
            if (defaultPlacement != null) {
                defaultPlacement.requestContent();
            }
        }
        // JPのみ広告２利用
        if (AppUtil.getRegion().equals("JP")) {
            // In JP both extra placements are refreshed after any dismissal, not only the one that
            // was shown.
            jpPlacementOne.requestContent();
            jpPlacementTwo.requestContent();
        }
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        AppUtil.logDebug("onContentReady for placement " + placement.getName());
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        AppUtil.logDebug("onContentShow for placement " + placement.getName());
    }

    /**
     * The order matters: prefs must exist before the headers, which read the social ID from it,
     * and the headers must exist before the session and the JavaScript interface receive them;
     * initSurfaceView comes last because it starts the intro once the surface exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Blocks the UI thread for 1500 ms while the splash theme is still on screen.
            Thread.sleep(1500);
        } catch (InterruptedException e) {}
        // スプラッシュ画面終了
        setTheme(R.style.AppTheme);
        // Viewの設定
        setContentView(R.layout.activity_main);
        // Must run before the intro code, which branches on whether a region has been chosen.
        AppUtil.initRegion(this);

        // Billing
        // Android Billing SetUp
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs an explicit package on current Android versions, so the intent is limited
        // to the store app.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // プリファレンス準備
        prefs = getSharedPreferences("user_pref", MODE_PRIVATE);

        // HTTPリクエストヘッダの準備
        requestHeaders = new HashMap<>();

        // Sent with every page load and native request so the server can tell the platform and the
        // build, which getVersionCode reports as 0 if lookup fails.
        requestHeaders.put("X-NOVEL-APPLICATION", "gl");
        requestHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));
        // User-Agentの設定
        WebView uaWebView = new WebView(this);
        // A throwaway WebView supplies the system's default user agent, so native HTTP requests
        // look like the web pages.
        String ua = uaWebView.getSettings().getUserAgentString();
        requestHeaders.put("USER-AGENT", ua);

        // SOCIAL_IDの復元
        socialId = prefs.getString("X-Open-Social-Id", null);
        // A social ID saved by handleResponseHeaders on an earlier run is sent from the first
        // request onwards.
        if (socialId != null) {
            requestHeaders.put("X-Open-Social-Id", socialId);
        }

        // セッションの設定
        session.headers = requestHeaders;
        // The session keeps a reference to the same header map and to the activity.
        session.activity = this;

        // webView
        webView = findViewById(R.id.mainWebView);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // cookie処理、POST後のcookie引き渡しが必要
        cookieManager = CookieManager.getInstance();
        // Cookies must be accepted, including third-party and file-scheme ones, so that cookies
        // set after a POST reach later page loads.
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();                       // isAcceptCookie
        cookieManager.setAcceptThirdPartyCookies(webView, true); // 3rdTrue
        CookieManager.setAcceptFileSchemeCookies(true);

        //cookieの同期
        cookieManager.flush();

        // WebViewClient クライアントの設定
        webView.setWebViewClient(session);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The game pages are scripted and use DOM storage, so JavaScript, pop-up windows and DOM
        // storage are switched on.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // DOM storage API を設定
        webView.getSettings().setDomStorageEnabled(true);

        // Interfaceの追加
        JavaScriptInterface jsi = new JavaScriptInterface(this, webView, requestHeaders);
        // Page scripts reach the native methods through the global name android.
        webView.addJavascriptInterface(jsi, "android");

        // Hides any loading animation; it posts to the UI thread, so it runs after onCreate
        // returns.
        showLoading(false);
        // ユーザーUAの保存
        SharedPreferences.Editor editor = prefs.edit();
        // Background threads read the user agent from preferences instead of from a WebView, which
        // they cannot create.
        editor.putString("USER-AGENT", ua);
        // Commit to storage
        editor.apply();

        // FirebaseAnalytics
        FirebaseAnalytics.getInstance(this);

        initSurfaceView();
    }

    /**
     * Nulling iabHelper makes late billing callbacks return early; the players are stopped and
     * released so no audio outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;

        if (billingConnection != null) {
            unbindService(billingConnection);
        }
        stopBgm();
        stopVoice();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // Pauses the page's timers and any playing audio; onResume undoes both.
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        pauseAudio();
    }

    /**
     * Brings the existing MainActivity to the front instead of making a new one, then tells Tapjoy
     * the request has been handled.
     */
    @Override
    public void onPurchaseRequest(TJPlacement placement,
                                  final TJActionRequest request, final String productId) {
        // ここで他の購入処理を入れる
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses the running instance and delivers the intent to
        // onNewIntent, closing any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        request.completed();
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        AppUtil.logError("onRequestFailure for placement " + placement.getName() + " -- error: "
                + error.message);
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        AppUtil.logDebug("onRequestSuccess for placement " + placement.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Resumes only the players that onPause paused.
        resumeAudio();
    }

    /**
     * Handled the same way as onPurchaseRequest: the activity is brought forward and the request
     * is completed without granting anything natively.
     */
    @Override
    public void onRewardRequest(TJPlacement placement,
                                final TJActionRequest request, final String itemId, int quantity) {
        // ここで他の報酬処理を入れる
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        request.completed();
    }

    @Override
    protected void onStart() {
        // Tapjoy and AppUtil are told about each start, and onStop makes the matching Tapjoy stop
        // call.
        super.onStart();
        // Tapjoy Start
        Tapjoy.onActivityStart(this);
        AppUtil.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tapjoy Stop
        Tapjoy.onActivityStop(this);
    }

    /**
     * Calls the page function named after the placement, for example placement "X" with admobArgs
     * "1" gives "javascript:admob.getX(1)", and hides the loading view once the script returns.
     */
    void notifyAdmobEvent(String placementName) {

        final String script = "javascript:admob.get" + placementName + "(" + admobArgs + ")";
        AppUtil.logDebug(script);

        AppUtil.logDebug(pendingAdKey);
        // Posting to the WebView runs the script on the UI thread even when a Tapjoy callback
        // arrives on another thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppUtil.logDebug("return:"+ s);
                        showLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Saves the BGM volume, applies it to the current player and pushes it to the page's script;
     * new players read the saved value in playBgm.
     */
    public void setBgmVolume(float volume) {
        // 設定変更対応
        // Get a SharedPreferences editor
        SharedPreferences.Editor editor = prefs.edit();
        // Store
        editor.putFloat("BGM_VOLUME", volume);
        editor.apply();
        if (bgmPlayer != null) {
            bgmPlayer.setVolume(volume, volume);
        }
        updateBgmVolumeScript();
    }

    /**
     * Starts the store's purchase screen; the social ID is needed because the payload is built
     * from it.
     */
    protected void launchPurchase(int requestCode) {
        try {
            // If the field is empty, the ID saved in preferences is tried before giving up without
            // a purchase.
            if (socialId == null || socialId.length() == 0) {
                socialId = prefs.getString("X-Open-Social-Id", null);
                if (socialId == null || socialId.length() == 0) {
                    AppUtil.logDebug("例外：SOCIAL_ID 取得エラー");
                    return;
                }
            }
            // 決済IDは、X-Open-Social-Idの後ろ５桁
            String shopKey = socialId.substring(socialId.length()-5);
            // The payload is the payment ID followed by the last five characters of the social ID,
            // for example "P77" and "1234567890" give "P7767890"; this assumes an ID at least five
            // characters long.
            String fullPaymentId = this.paymentId + shopKey;

            // The result arrives through onActivityResult and then purchaseListener.
            iabHelper.launchPurchaseFlow(this, productId, requestCode , purchaseListener, fullPaymentId);

        } catch (IllegalStateException e) {
            // Given activity is busy processing another IAP request
            AppUtil.logDebug("例外：購入処理中です。");
        }
    }

    /**
     * Builds the data sent to the server and, as a side effect, saves it as PAYMENT_BACKUP so
     * restorePaymentBackup can resend it if the app stops before the server confirms.
     */
    private Map<String, String> purchaseToMap(Purchase purchase) {

        // URL-safe Base64 without line breaks uses "-" and "_" instead of "+" and "/" and has no
        // newlines, so the receipt fits in the form body built in sendPaymentToServer.
        String base64ReceiptPlainText = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        Map<String, String> paymentData = new HashMap<>();
        paymentData.put("orderId", purchase.getOrderId());
        paymentData.put("signature", purchase.getSignature());
        paymentData.put("token", purchase.getToken());
        paymentData.put("receipt", base64ReceiptPlainText);
        paymentData.put("paymentId", this.paymentId);
        paymentData.put("productId", productId);
        // Store to SharedPreference
        Gson gson = new Gson();
        SharedPreferences.Editor editor = prefs.edit();
        String jsonData = gson.toJson(paymentData);
        editor.putString("PAYMENT_BACKUP", jsonData);
        editor.apply();

        return paymentData;
    }

    /**
     * On a worker thread, posts the receipt to the server, then, only if the server's Status
     * header is "200", consumes the purchase, reports revenue, deletes the backup and opens the
     * finish page; any other status sends the WebView back to the top page and leaves the backup
     * in place.
     */
    private void sendPaymentToServer(Map<String, String> paymentData) {
        // サーバーにレシートを送信
        String postdata = "receipt=" + paymentData.get("receipt") + "&" +
                "signature=" + paymentData.get("signature") + "&" +
                "paymentId=" + paymentData.get("paymentId") + "&" +
                "status=2";
        // Joined to the base URL, so that URL is expected to end with a slash.
        final String callbackUrl = AppUtil.getBaseUrl() + "game/shop/callback";

        // Network calls may not run on the main thread, so the request runs here and UI work is
        // posted back through mainHandler.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(callbackUrl);
                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setRequestMethod("POST");
                    AppUtil.logDebug("PaymentServerCheck: " + callbackUrl);
                    AppUtil.logDebug("Post params: " + postdata);
                    // ヘッダ設定
                    for(String name : requestHeaders.keySet()) {
                        // Sends the same headers the WebView uses, including the social ID when
                        // known.
                        http.addRequestProperty(name, requestHeaders.get(name));
                    }

                    // The session's cookies are attached by hand, because HttpURLConnection does
                    // not share the WebView's cookie store.
                    http.addRequestProperty("Cookie", session.getCookieHeader());
                    http.setRequestProperty("User-Agent", prefs.getString("USER-AGENT",null));
                    http.setDoInput(true);
                    http.setDoOutput(true);
                    http.connect();
                    // ポストの送信
                    PrintStream ps = new PrintStream(http.getOutputStream());
                    ps.print(postdata);
                    ps.close();
                    // Cookies and a newly issued social ID from the callback response are stored
                    // before the status is checked.
                    handleResponseHeaders(http.getHeaderFields());
                    // Reads a response header named Status, not the HTTP status code; the server
                    // must set it for a purchase to be accepted.
                    String serverStatus = http.getHeaderField("Status");
                    if (!serverStatus.equals("200")) {
                        AppUtil.logError("レシート認証エラー: " + serverStatus);
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                loadTopPage();
                            }
                        });
                        http.disconnect();
                        return;
                    }
                    // レシート消費処理
                    String paymentToken = paymentData.get("token");
                    try {
                        // Consuming with API version 3 removes the item from the owned list so it
                        // can be bought again; a failure is only printed, and the flow continues.
                        String consumeResponse = billingService.consumePurchase(3, getPackageName(), paymentToken);
                        AppUtil.logDebug("アイテム消費 response："+ consumeResponse);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    try {
                        ArrayList<String> items = new ArrayList<>();
                        String inAppSku = paymentData.get("productId");
                        items.add(inAppSku);
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", items);
                        // Fetches the store details of the one SKU bought; only the first entry of
                        // the list is used for tracking.
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                        // 支出額をTapjoyへ送信
                        Tapjoy.trackPurchase(responseList.get(0), null, null, null);

                        // AppsFlyer購入トラッキング
                        JSONObject jsonObject = new JSONObject(responseList.get(0));
                        // The store price is given in micros, so 120000000 becomes 120.0;
                        // getDouble makes this a floating-point division.
                        double revenue = jsonObject.getDouble("price_amount_micros")/1000000;
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, jsonObject.getString("productId"));
                        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, jsonObject.getString("title"));
                        eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
                        eventValue.put(AFInAppEventParameterName.CURRENCY, jsonObject.getString("price_currency_code"));
                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);

                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 購入処理完了
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // バックアップデータがあったら消す（存在しない場合エラーは起こらない）
                            Gson gson = new Gson();
                            String json = prefs.getString("PAYMENT_BACKUP", null);
                            // Restore preferences
                            Map<String, String> backupData = gson.fromJson(json, Map.class);
                            if (backupData != null) {
                                // Get a shared prefs editor
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("PAYMENT_BACKUP");
                                editor.apply();
                            }
                            String toURL = AppUtil.getBaseUrl() + "game/shop/buyfinish";
                            // The finish page is loaded with the shared headers so the server sees
                            // the same session.
                            webView.loadUrl(toURL, requestHeaders);
                        }
                    });
                    http.disconnect();
                }  catch (MalformedURLException e) {
                    AppUtil.logError("MalformedURLException　"+ e.toString());
                }  catch (ProtocolException e) {
                    AppUtil.logError("ProtocolException　"+ e.toString());
                }  catch (IOException e) {
                    AppUtil.logError("IOException　"+ e.toString());
                } catch (Exception e) {
                    AppUtil.logError("Exception　"+ e.toString());
                }
            }
        });
        thread.start();
    }

    /**
     * Checks whether an ad for adName is loaded and, if so, asks the page to show its ad button;
     * for example region "JP" and adName "reward" give the key "JP_reward", which is compared with
     * the default placement's name.
     */
    public void showAd(String adName) {
        String fullKey = AppUtil.getRegion() + "_"+ adName;
        boolean shouldShowAd = false;

        if (fullKey.equals(AppUtil.defaultPlacementName)) {
            if ((defaultPlacement != null) && (defaultPlacement.isContentAvailable()) && (defaultPlacement.isContentReady())) {
                shouldShowAd = true;
            }
        } else {
            if (AppUtil.getRegion().equals("JP")) {
                // In JP the extra placements are matched by adName alone, without the region
                // prefix.
                if (adName.equals(AppUtil.placementNameOne)) {
                    if ((jpPlacementOne != null) && (jpPlacementOne.isContentAvailable()) && (jpPlacementOne.isContentReady())) {
                        shouldShowAd = true;
                    }
                } else if (adName.equals(AppUtil.placementNameTwo)) {
                    if ((jpPlacementTwo != null) && (jpPlacementTwo.isContentAvailable()) && (jpPlacementTwo.isContentReady())) {
                        shouldShowAd = true;
                    }
                }
            } else {
                // Outside JP a name other than the default starts a load through
                // requestRewardLoad, unless that key is already pending; no button is shown on
                // this call.
                if (!fullKey.equals(pendingAdKey)) {
                        requestRewardLoad(fullKey);
                }
            }
        }
        // ロード済
        if (shouldShowAd) {
            // Javascript文字列
            final String script = "javascript:tapjoy."+ adName +"Show();";

            // The script runs on the UI thread; its function name is built from adName, for
            // example "reward" gives tapjoy.rewardShow().
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppUtil.logDebug("return:"+ s);
                        }
                    });
                }
            });
            AppUtil.logDebug("adButton show");
        }
    }

    /**
     * Hides the page's ad button first, then shows the placement's content if it is available and
     * ready; if not, nothing is shown.
     */
    public void hideAdAndShow(String adName) {
        // Javascript文字列
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:tapjoy.hide();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppUtil.logDebug("return:"+ s);
                    }
                });
            }
        });

        AppUtil.logDebug("adButton hide");

        //　Tapjoy Rewarded Video
        if ((AppUtil.getRegion() + "_"+ adName).equals(AppUtil.defaultPlacementName)) {
            // The same full-key match as in showAd picks the default placement.
            if ((defaultPlacement.isContentAvailable()) && (defaultPlacement.isContentReady())) {
                defaultPlacement.showContent();
            }
        } else {
            // JP限定の広告処理
            if (AppUtil.getRegion().equals("JP")) {
                if (adName.equals(AppUtil.placementNameOne)) {
                    if ((jpPlacementOne.isContentAvailable()) && (jpPlacementOne.isContentReady())) {
                        // Audioを静音化
                        pauseAudio();
                        // Audio is paused before a JP video starts and is resumed by
                        // onVideoComplete.
                        jpPlacementOne.showContent();
                    }
                } else if (adName.equals(AppUtil.placementNameTwo))  {
                    if ((jpPlacementTwo.isContentAvailable()) && (jpPlacementTwo.isContentReady())) {
                        // Audioを静音化
                        pauseAudio();
                        jpPlacementTwo.showContent();
                    }
                } else if (adName.equals(AppUtil.defaultPlacementName)) {
                    if ((defaultPlacement.isContentAvailable()) && (defaultPlacement.isContentReady())) {
                        defaultPlacement.showContent();
                    }
                }
            }
        }
    }

    /**
     * Requests content for a key only once in a row; the key is compared with the bare placement
     * names to choose which JP placement to load.
     */
    private void requestRewardLoad(String unitKey) {
        if (pendingAdKey.equals(unitKey)) {
            return;
        }
        pendingAdKey = unitKey;
        AppUtil.logDebug("startLoad RewardedVideoAd: " + pendingAdKey);
        if (unitKey.equals(AppUtil.placementNameTwo)) {
            jpPlacementTwo.requestContent();
        } else if (unitKey.equals(AppUtil.placementNameOne)) {
            jpPlacementOne.requestContent();
        }
    }

    /**
     * Shows the game's top page with the shared headers; used after a rejected receipt and after
     * startup when no payment backup is waiting.
     */
    public void loadTopPage() {
        if (webView != null) {
            // Toppage再表示
            String toURL = AppUtil.getBaseUrl() + "game/top/index";
            webView.loadUrl(toURL, requestHeaders);
        }
    }

    /**
     * Returns the installed versionCode, or 0 if the package cannot be looked up.
     */
    public static int getVersionCode(Context context) {
            PackageManager pm = context.getPackageManager();
            int versionCode = 0;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                AppUtil.logError( e.toString() );
            }
            return versionCode;
    }

    /**
     * Supports the actions "play" and "stop" and ignores any other; plays a looping track,
     * preferring a downloaded file in app storage over the bundled asset, and downloads the file
     * and retries if neither can be opened.
     */
    public void playBgm(String action, final String bgmFile) {
        if (action.equals("play")) {
            // 衝突抑止処理
            if (bgmName.equals(bgmFile)) {
                // Asking for the track already loaded does nothing, so a page can repeat the call
                // without restarting the music.
                return;
            }
            // The current track is stopped before the null check, so "play" with a null name still
            // ends the music.
            stopBgm();
            if (bgmFile == null) {
                // ファイル名がnullの時はエラー
                AppUtil.logError("エラー：ファイル名がない");
                return;
            }
            try {
                bgmPlayer = new MediaPlayer();
                AssetFileDescriptor afd;
                // A file with this name in the app's files directory takes priority over the
                // packaged asset under sound/.
                if (getFileStreamPath(bgmFile).exists()) {
                    // ダウンロード済みのファイルを再生
                    bgmPlayer.setDataSource(getFileStreamPath(bgmFile).getPath());
                } else {
                    afd = getAssets().openFd("sound/"+bgmFile);
                    bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
                // 設定変更対応 // Restore preferences
                float volume = prefs.getFloat("BGM_VOLUME", 0.5f);
                bgmPlayer.setVolume(volume, volume);
                // Looping setting
                bgmPlayer.setLooping(true);
                // prepare blocks until the source is ready, so start follows it directly.
                bgmPlayer.prepare();
                bgmPlayer.start();
                bgmName = bgmFile;
                bgmPaused = false;
                bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg) {
                        AppUtil.logDebug("再生終了");
                    }
                });
            } catch (FileNotFoundException ef) {
                ef.printStackTrace();
                // The asset was missing, so the player is dropped and a download is started.
                bgmPlayer = null;

                FileDownloadTask task = new FileDownloadTask(this);
                task.setListener(new FileDownloadTask.DownloadFinishedListener() {
                    @Override
                    public void onFinished(Boolean result) {
                        super.onFinished(result);
                        AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");

                        if (result) {
                            AppUtil.logDebug("サウンド読み込み成功");
                            // The retry happens only if the file now exists, so a download that
                            // reports success without the file cannot loop.
                            if (getFileStreamPath(bgmFile).exists()) {
                                playBgm(action, bgmFile);
                            }

                        } else {
                            AppUtil.logDebug("サウンド読み込み失敗");
                        }
                    }
                }, requestHeaders);

                // The task is given the base URL and the shared headers; which files it fetches is
                // decided inside FileDownloadTask.
                task.execute(AppUtil.getBaseUrl());
            } catch (IOException e) {
                // 読み込み失敗時の処理
                AppUtil.logError("BGM再生エラー");
                e.printStackTrace();
            }
        } else if (action.equals("stop")) {
            // 再生停止処理
            stopBgm();
        }
    }

    /**
     * Same flow as playBgm but for one-shot voice clips, with its own volume key and no looping.
     */
    public void playVoice(String action, final String voiceFile) {
        if (action.equals("play")) {
            // 衝突抑止処理
            if (voiceName.equals(voiceFile)) {
                return;
            }
            stopVoice();
            if (voiceFile == null) {
                // ファイル名がnullの時はエラー
                AppUtil.logError("エラー：ファイル名がない");
                return;
            }
            try {
                voicePlayer = new MediaPlayer();
                AssetFileDescriptor afd;

                if (getFileStreamPath(voiceFile).exists()) {
                    // ダウンロード済みのファイルを再生
                    voicePlayer.setDataSource(getFileStreamPath(voiceFile).getPath());
                } else {
                    afd = getAssets().openFd("sound/"+voiceFile);
                    voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
                // 設定変更対応
                // Restore preferences
                float volume = prefs.getFloat("VOICE_VOLUME", 0.5f);
                voicePlayer.setVolume(volume, volume);
                voicePlayer.setLooping(false);
                voicePlayer.prepare();
                voicePlayer.start();
                voiceName = voiceFile;
                voicePaused = false;
                // Releasing on completion resets voiceName, so the same clip can be played again
                // right after it ends.
                voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg) {
                        AppUtil.logDebug("再生終了");
                        // 再生の終わった音声を解放（同じ音声も再び再生できる）
                        stopVoice();
                    }
                });

            } catch (FileNotFoundException ef) {
                ef.printStackTrace();
                voicePlayer = null;

                FileDownloadTask task = new FileDownloadTask(this);
                task.setListener(new FileDownloadTask.DownloadFinishedListener() {
                    @Override
                    public void onFinished(Boolean result) {
                        super.onFinished(result);
                        AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");

                        if (result) {
                            AppUtil.logDebug("サウンド読み込み成功");
                            if (getFileStreamPath(voiceFile).exists()) {
                                playVoice(action, voiceFile);
                            }
                        } else {
                            AppUtil.logDebug("サウンド読み込み失敗");
                        }
                    }

                }, requestHeaders);
                task.execute(AppUtil.getBaseUrl());
            } catch (IOException e) {
                // 読み込み失敗時の処理
                AppUtil.logError("Voice再生エラー");
                e.printStackTrace();
            }
        } else if (action.equals("stop")){
            // 再生停止処理
            stopVoice();
        }
    }

    /**
     * Keeps the page's BGM volume in step with the native setting, for example 0.5 becomes
     * "javascript:bgmFnc.volume(0.5)"; loadUrl with a javascript: URL runs the script without
     * leaving the page.
     */
    public void updateBgmVolumeScript() {
        // native側設定変更もjs側変数へ反映　// Restore preferences
        final float volume = prefs.getFloat("BGM_VOLUME", 0.5f);
        final String script = "javascript:bgmFnc.volume(" + volume + ")";
        webView.loadUrl(script, null);
    }

    /**
     * Same as the BGM update, but for the sound-effect volume saved under VOICE_VOLUME.
     */
    public void updateSeVolumeScript() {
        // native側設定変更もjs側変数へ反映　// Restore preferences
        final float volume = prefs.getFloat("VOICE_VOLUME", 0.5f);
        final String script = "javascript:seFnc.volume(" + volume + ")";
        webView.loadUrl(script, null);
    }

    /**
     * Ends the intro: hides the skip button, stops any playing video, then goes on to tracking and
     * downloads if a region is known or to the region page if not, and finally fades the overlay
     * in and hides the video views.
     */
    void startIntroVideo() {
        Button skipButton = findViewById(R.id.videoSkipButton);
        skipButton.setVisibility(View.GONE);

        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.stop();
            }
        }

        // Region selection must happen first because the ad placements and the URLs depend on the
        // region.
        if (AppUtil.isRegionSelected()) {
            initTrackingAndDownload();
        } else {
            // 地域指定へ
            loadRegionSelect();
        }

        // イントロ完了時のアニメーション
        final ImageView fadeView = findViewById(R.id.videoFadeView);
        // Fades the overlay from clear to opaque over 1000 ms; setFillAfter(false) drops the end
        // state, and the listener hides the views instead.
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        fadeView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The views are hidden through a post, so the change happens after the animation
                // callback has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (surfaceView != null) {
                            surfaceView.setVisibility(SurfaceView.GONE);
                        }
                        fadeView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Runs after a region is known: once per instance it connects Tapjoy and starts AppsFlyer; on
     * later calls it only requests placements again; each call starts the file download, and its
     * success decides the first page.
     */
    void initTrackingAndDownload() {
        AppUtil.prepare();

        if (!appsFlyerStarted) {
            appsFlyerStarted = true;

            // Tapjoy接続開始
            connectTapjoy();

            // AppsFlyer 初期化
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            // The Android ID is handed to AppsFlyer, and IMEI collection is switched off just
            // before.
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            AppUtil.logDebug( "androidId:" + android_id);
            AppsFlyerLib.getInstance().setAndroidIdData(android_id);
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    for (String attrName : attributionData.keySet()) {
                        AppUtil.logDebug( "[AppsFlyer] attribute: " + attrName + " = " + attributionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    AppUtil.logDebug( "[AppsFlyer] error onAttributionFailure : " + errorMessage);
                }

                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        AppUtil.logDebug("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    AppUtil.logDebug("[AppsFlyer] error getting conversion data: " + errorMessage);
                }
            };

            // AppsFlyer
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
            // AppsFlyer needs init and startTracking with the same key; the listener only logs
            // attribution data.
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        }
        else {
            // AppsFlyer起動済
            requestPlacements();
        }

        // HTTP接続ファイルダウンロード
        FileDownloadTask task = new FileDownloadTask(this);
        task.setListener(new FileDownloadTask.DownloadFinishedListener() {
            @Override
            public void onFinished(Boolean result) {
                super.onFinished(result);
                AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");

                // After a successful download, a saved payment is resent first; the top page loads
                // only when there is none, because the resend ends on its own page.
                if (result) {
                    AppUtil.logDebug("サウンド読み込み成功");

                    // 購入処理中にアプリ停止し、再開時の場合の確認処理
                    if (!restorePaymentBackup()) {
                        // バックアップ無時のみ実行
                        loadTopPage();
                    }

                } else {
                    AppUtil.logDebug("サウンド読み込み失敗");
                }
            }

        }, requestHeaders);

        task.execute(AppUtil.getBaseUrl());
    }

    /**
     * Joins the session's cookies as "name=value;" pairs, for example a=1 and b=2 give "a=1;b=2;"
     * with a trailing separator; the HashMap's order is not fixed.
     */
    public String getCookieString() {
        Map<String, String> map = session.cookies;
        StringBuilder cookieString = new StringBuilder();
        // 各要素にアクセス
        for( Map.Entry<String, String> entry : map.entrySet() ){
            cookieString.append( entry.getKey() ).append("=").append( entry.getValue() ).append(";");
        }
        AppUtil.logDebug( "Cookie読出 : " + cookieString.toString());
        return cookieString.toString();
    }

    /**
     * Loads the bundled region page from the APK's assets, with no request headers.
     */
    void loadRegionSelect() {
        if (webView != null) {
            String toURL = "file:///android_asset/html/" + "select_region" + ".html";
            // 地域指定ページを表示
            webView.loadUrl(toURL);
        }
    }

    /**
     * On a worker thread, fetches the server's product map, asks the store for the localized
     * prices of its keys and passes each price to the page's setPrice; every path ends by hiding
     * the loading view.
     */
    public void loadProductList () {
        showLoading(true);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection http = null;
                String responseStr = "";

                try {
                    http = (HttpURLConnection) new URL(AppUtil.getBaseUrl() + "game/manageapi/productlist").openConnection();
                    for (String name : requestHeaders.keySet()) {
                        http.addRequestProperty(name, requestHeaders.get(name));
                    }

                    http.addRequestProperty("User-Agent", prefs.getString("USER-AGENT", null));

                    http.connect();
                    // Only a 200 response is read; any other code leaves the response empty, which
                    // leads to the last branch.
                    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = http.getInputStream();
                        responseStr = readStream(in);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (http != null)
                        http.disconnect();
                }
                // An empty response skips parsing and only hides the loading view.
                if (responseStr.length() > 0) {

                    AppUtil.logDebug("FileList: " + responseStr);

                    productList = null;
                    try {
                        Gson gson = new Gson();
                        // A TypeToken keeps the generic types, so the JSON object becomes a map of
                        // SKU to string value.
                        Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();
                        productList = gson.fromJson(responseStr, mapType);

                    } catch (JsonSyntaxException e) {
                        AppUtil.logDebug("Json Convert Error: JsonSyntaxException");
                    } catch (JsonParseException e) {
                        AppUtil.logDebug("Json Convert Error: JsonParseException");
                    }

                    if (productList != null) {
                        ArrayList<String> skuList = new ArrayList<>();
                        // For を使用してkeyを取得する
                        for (final String key : productList.keySet()) {
                            skuList.add(key);
                        }
                        // All SKUs go into one store query with API version 3 and the "inapp"
                        // type.
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                        try {
                            Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            int response = skuDetails.getInt("RESPONSE_CODE");
                            // Prices are passed on only for a successful response; any other
                            // response code skips straight to hiding the loading view.
                            if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                                AppUtil.logDebug("ストアアイテムの取得成功");
                                ArrayList<String> responseList
                                        = skuDetails.getStringArrayList("DETAILS_LIST");
                                for (String detailJson : responseList) {
                                    JSONObject object = new JSONObject(detailJson);
                                    final String productId = object.getString("productId");
                                    final String price = object.getString("price");
                                    // The script must run on the UI thread, so each price is
                                    // posted separately.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // JavascriptをWebViewでインジェクト
                                            final String script = "javascript:setPrice("+ productList.get(productId) + "," + JSONObject.quote(price) + ");";
                                            // The server's value goes into the call unquoted and
                                            // the price is JSON-quoted, for example value 3 and
                                            // price ¥120 give setPrice(3,"¥120").
                                            webView.evaluateJavascript(script, null);
                                        }
                                    });

                                }

                            }

                        } catch (RemoteException e) {
                            AppUtil.logDebug("例外：ストア金額の取得に失敗");
                        } catch (JSONException e) {
                            AppUtil.logDebug("例外：ストア金額の取得に失敗(Json)");
                        }
                        // Runs after the price posts were queued, so the loading view hides once
                        // they have run.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Copies Set-Cookie values into the session's cookie map and keeps the first X-Open-Social-Id
     * the server sends, saving it and giving it to Tapjoy.
     */
    public void handleResponseHeaders(Map<String, List<String>> headers) {
        final String SET_COOKIE_KEY = "Set-Cookie";
        // ヘッダの取得
        AppUtil.logDebug( "ヘッダー: " +  headers);

        if (headers.containsKey(SET_COOKIE_KEY)) {
            List<String> cookies = headers.get(SET_COOKIE_KEY);
            if (cookies != null) {
                if (session.cookies == null) {
                    session.cookies = new HashMap<String, String>();
                }
            }

            for (String cookie : cookies) {
                // Keeps only the name=value part before the attributes, for example "sid=abc;
                // Path=/" gives sid and abc; the limit of 2 keeps "=" inside a value, so "t=a=b"
                // gives t and "a=b".
                String[] str = cookie.split(";")[0].split("=", 2);
                session.cookies.put(str[0], str[1]);
            }
        }
        // An ID already known is kept; only the first one received is stored.
        if ((socialId == null) || (socialId.length() == 0)) {
            if (headers.containsKey("X-Open-Social-Id")) {
                socialId = headers.get("X-Open-Social-Id").get(0);
                // Get a SharedPreferences editor
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("X-Open-Social-Id", socialId);


                if (socialId != null) {
                    AppUtil.logDebug("social_id set");
                    Tapjoy.setUserID(socialId);
                }

                editor.apply();
            }
        }
    }

    /**
     * The IDs must be stored before setupBilling, because its asynchronous listeners read these
     * fields.
     */
    public void startPurchase(String productId, String paymentId) {
        AppUtil.logDebug("購入処理スタート product_id: " + productId + " ,  payment_id: " + paymentId);
        this.productId = productId;
        this.paymentId = paymentId;
        // BILLING 処理
        setupBilling();
    }

    /**
     * Reads the whole stream as UTF-8 text and returns "" if reading fails.
     */
    public String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = reader.readLine();
            String newLineStr = System.getProperty("line.separator");
            while (null != line) {
                // A line separator follows every line, the last one included, so a one-line body
                // "{}" comes back as "{}" plus a separator.
                sb.append(line).append(newLineStr);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (IOException e) {
            AppUtil.logError("IOException　"+ e.toString());
        } catch (Exception e) {
            AppUtil.logError("Exception　"+ e.toString());
        }
        return "";
    }

    /**
     * Shows or hides the loading animation on the UI thread, so any thread may call it.
     */
    public void showLoading(final boolean show) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingView == null) {
                    loadingView = findViewById(R.id.loadingView);
                    // Returning true consumes every touch, so taps cannot reach the page below
                    // while the loading view is visible.
                    loadingView.setOnTouchListener (new View.OnTouchListener () {
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
                loadingView.setVisibility(View.GONE);

                loadingView.setImageResource(R.drawable.animation_loading_jp);

                // The resource must be an animation-list for this cast; the animation's running
                // state decides whether the call starts it or stops it.
                AnimationDrawable animation = (AnimationDrawable) loadingView.getDrawable();
                boolean isPlaying = animation.isRunning();
                // Start runs only when showing and not running, and stop only when hiding and
                // running; in any other case the view stays hidden from the line above.
                if (show && !isPlaying) {
                    animation.start();
                    loadingView.setVisibility(View.VISIBLE);
                } else if (!show && isPlaying) {
                    animation.stop();
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }
}
