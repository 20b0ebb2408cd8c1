/*
 * Checks the app's first start-up steps under Robolectric, with one fresh AppHost per test that is
 * stopped after each test. Every test launches MainActivity, and any test that reads the shown
 * page creates the intro surface first. Tests that need network answers start the local game
 * server before launching. Asynchronous results are awaited with host.waitFor. A restart is made
 * by pausing, stopping and destroying the activity controller, then launching again.
 */
package info.zenberex.fwe.emisuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

// Jobs 1 to 5: start, intro, region choice, start-up download, session
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String REGION_PAGE = "file:///android_asset/html/select_region.html";
    /**
     * JUnit makes a new object per test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("user_pref", 0);
    }

    @Test
    public void startSetsUpWebViewBridgeAndClient() {
        MainActivity activity = host.launch();
        assertSame(activity.session, shadowOf(activity.webView).getWebViewClient());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("android") instanceof JavaScriptInterface);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(prefs().getString("USER-AGENT", null));
        assertEquals("gl", activity.session.headers.get("X-NOVEL-APPLICATION"));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void introShowsRegionPageWhenNoRegionChosen() {
        host.launch();
        host.createSurface();
        assertEquals(REGION_PAGE, host.shownUrl());
    }

    @Test
    public void chosenRegionIsKeptAndSkipsRegionPageOnRestart() throws Exception {
        host.startServer();
        host.launch();
        host.createSurface();
        host.chooseRegion("JP");
        assertEquals("JP", AppUtil.getRegion());

        // This ends the activity, and the second launch acts as a restart; the chosen region must
        // survive it.
        host.controller.pause().stop().destroy();
        host.launch();
        host.createSurface();
        assertTrue(AppUtil.isRegionSelected());
        // The page may not be set at once after a restart, so the test polls until one is.
        host.waitFor(() -> host.shownUrl() != null);
        assertEquals(host.baseUrl() + "game/top/index", host.shownUrl());
    }

    @Test
    public void startUpDownloadSavesSoundsThenShowsTopPage() throws Exception {
        host.startServer();
        host.launch();
        host.createSurface();
        host.chooseRegion("GL");
        assertEquals(host.baseUrl() + "game/top/index", host.shownUrl());
        assertEquals("gl", shadowOf(host.activity.webView).getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));
        // Each served sound is 44 header bytes plus 1,600 bytes of silence, so a file over 44
        // bytes means samples were saved.
        assertTrue(host.activity.getFileStreamPath("bgm_battle.wav").length() > 44);
        assertTrue(host.activity.getFileStreamPath("voice_hello.wav").exists());
    }

    @Test
    public void failedDownloadLeavesAppOnRegionPage() {
        host.launch();
        host.createSurface();
        // With no server running, the download started by this bridge call fails; the test waits
        // for the failure log under tag emisuri.
        host.bridge().setRegion("JP");
        host.waitFor(() -> ShadowLog.getLogsForTag("emisuri").stream().anyMatch(log -> log.msg.equals("サウンド読み込み失敗")));
        assertEquals(REGION_PAGE, host.shownUrl());
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void sessionKeepsCookieAndSocialIdFromResponses() throws Exception {
        host.startServer();
        host.launch();
        host.createSurface();
        host.chooseRegion("JP");
        assertEquals(host.server.getSocialId(), prefs().getString("X-Open-Social-Id", null));
        // GameServer's cookie value is a UUID without dashes, 32 hex characters, which \w+
        // matches.
        assertTrue(host.activity.session.getCookieHeader().matches("SESSION=\\w+;"));
        // A cookie with an empty value is still kept in the header.
        host.activity.handleResponseHeaders(Collections.singletonMap("Set-Cookie", Collections.singletonList("LANG=; Path=/")));
        assertTrue(host.activity.session.getCookieHeader().contains("LANG=;"));

        String next = host.baseUrl() + "game/shop/buyfinish";
        // True means the session loads the URL itself, so the next checks look at the page shown
        // and the header sent with that load.
        assertTrue(host.activity.session.shouldOverrideUrlLoading(host.activity.webView, next));
        assertEquals(next, host.shownUrl());
        assertEquals("gl", shadowOf(host.activity.webView).getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));
    }
}
