/*
 * Robolectric tests of the shop: price loading, and the purchase flow from the page bridge through
 * the store screen to the game server. Every test starts in region JP after start-up and reads the
 * same "user_pref" preferences the app uses. There, PAYMENT_BACKUP holds a purchase not yet
 * reported to the server. The tests check that the backup exists only while a purchase is
 * unreported, and that it is sent again on the next start.
 */
package info.zenberex.fwe.emisuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Jobs 10 and 11: shop prices and in-app purchase
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final AppHost host = new AppHost();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host.startServer();
        host.launch();
        host.createSurface();
        host.chooseRegion("JP");
        // Mode 0 is MODE_PRIVATE, which opens the same file AppUtil uses.
        prefs = host.app.getSharedPreferences("user_pref", 0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void restart() {
        // Destroys the activity and launches a fresh one, like a new app start, so start-up code
        // runs again against the saved preferences. launch also replaces host.controller.
        host.controller.pause().stop().destroy();
        host.launch();
        host.createSurface();
    }

    private boolean logged(String message) {
        // Searches the captured log lines under AppUtil's "emisuri" tag.
        return ShadowLog.getLogsForTag("emisuri").stream().anyMatch(log -> log.msg.contains(message));
    }

    @Test
    public void productListFillsPagePrices() {
        host.bridge().loadProductList();
        host.waitFor(() -> shadowOf(host.activity.webView).getLastEvaluatedJavascript() != null);
        // Matches a script such as javascript:setPrice(2,"¥480"); the first argument is 1, 2 or 3,
        // and the price is a yen sign followed by digits.
        assertTrue(shadowOf(host.activity.webView).getLastEvaluatedJavascript().matches("javascript:setPrice\\([123],\"¥\\d+\"\\);"));
        // Loading is finished only when the loading view is GONE.
        host.waitFor(() -> host.activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    @Test
    public void approvedPurchaseIsSentConsumedTrackedAndFinished() throws Exception {
        // Notes the list's current size, because this static list may already hold entries from
        // earlier tests.
        int tracked = Tapjoy.trackedPurchases.size();
        host.store.approveNextPurchase();
        host.bridge().startPurchase("gem_500", "P42");
        host.answerPurchaseScreen();
        host.waitFor(() -> (host.baseUrl() + "game/shop/buyfinish").equals(host.shownUrl()));
        assertNull(prefs.getString("PAYMENT_BACKUP", null));
        // An empty owned list shows the purchase was consumed, so the item can be bought again.
        assertTrue(host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertTrue(Tapjoy.trackedPurchases.get(tracked).contains("\"productId\":\"gem_500\""));
        assertTrue(AppsFlyerLib.trackedEvents.stream().anyMatch(event -> event.contains("gem_500")));
    }

    @Test
    public void cancelledPurchaseLeavesNoBackup() throws Exception {
        // There is no approveNextPurchase here, so the store screen answers with a purchase that
        // is not completed.
        host.bridge().startPurchase("gem_100", "P43");
        host.answerPurchaseScreen();
        host.idle();
        assertNull(prefs.getString("PAYMENT_BACKUP", null));
        // After a cancel the app shows the top page, not buyfinish.
        assertEquals(host.baseUrl() + "game/top/index", host.shownUrl());
        assertTrue(host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void interruptedPurchaseIsSentOnNextStart() throws Exception {
        // With the server down, the receipt upload fails, so the purchase has to stay in
        // PAYMENT_BACKUP.
        host.server.stop();
        host.store.approveNextPurchase();
        host.bridge().startPurchase("gem_100", "P44");
        host.answerPurchaseScreen();
        // Waits for the upload failure to be logged before checking that the backup exists.
        host.waitFor(() -> logged("Exception"));
        assertNotNull(prefs.getString("PAYMENT_BACKUP", null));

        // Once the server is back, the restart alone sends the backup; the app reaches buyfinish
        // and the backup is removed.
        host.server.start();
        restart();
        host.waitFor(() -> (host.baseUrl() + "game/shop/buyfinish").equals(host.shownUrl()));
        assertNull(prefs.getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void refusedReceiptShowsTopPage() {
        // Builds a backup by hand, as an interrupted purchase would leave it. The receipt is the
        // purchase JSON in URL-safe Base64, and its developerPayload begins with the paymentId
        // P45.
        String receipt = Base64.getUrlEncoder().encodeToString(
                "{\"productId\":\"gem_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"P45-00000\"}".getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the backup is on disk before the restart reads it.
        prefs.edit().putString("PAYMENT_BACKUP", "{\"receipt\":\"" + receipt + "\",\"signature\":\"s\",\"paymentId\":\"P45\","
                + "\"token\":\"t1\",\"productId\":\"gem_100\"}").commit();
        restart();
        // The server answers 400 for this receipt; the app logs the code and then loads the top
        // page.
        host.waitFor(() -> logged("レシート認証エラー: 400"));
        host.waitFor(() -> host.shownUrl() != null);
        assertEquals(host.baseUrl() + "game/top/index", host.shownUrl());
    }
}
