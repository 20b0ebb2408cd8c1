/*
 * Robolectric tests that drive rewarded ads through the page bridge the way page JavaScript would.
 * Each test then checks the script the app evaluated in the WebView. Every test starts the local
 * game server, launches MainActivity and creates the intro surface. Most then pick a region, which
 * decides which placements exist: JP gets two extra placements, and other regions only have the
 * default one.
 */
package info.zenberex.fwe.emisuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

// Jobs 12 and 13: rewarded video ads and the ad SDK's lifecycle
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host.startServer();
        activity = host.launch();
        host.createSurface();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String lastScript() {
        // Null when no script was evaluated, which the tests use to assert that no ad button was
        // offered.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void rewardedVideoPlaysThenPageGetsReward() {
        // chooseRegion waits until the page after start-up loads, so start-up work is finished
        // before the ad calls.
        host.chooseRegion("JP");
        host.bridge().showAd("JpRewardVideoOne");
        host.idle();
        assertEquals("javascript:tapjoy.JpRewardVideoOneShow();", lastScript());

        host.bridge().playBgm("play", "bgm_title.wav");
        host.bridge().hideAdAndShow("JpRewardVideoOne", "'gem',5");
        host.idle();
        assertEquals("javascript:admob.getJpRewardVideoOne('gem',5)", lastScript());
        // BGM started before the video is still playing afterwards.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.bgmPlayer).getState());
        assertTrue(activity.jpPlacementOne.isContentReady());
    }

    @Test
    public void showAdBeforeContentIsReadyShowsNoButton() {
        // Calling setRegion directly skips the wait for the next page, so the first showAd comes
        // before the placement has content.
        host.bridge().setRegion("JP");
        host.bridge().showAd("JpRewardVideoTwo");
        host.idle();
        // No script means no button. The second call, after another idle, finds the content ready.
        assertNull(lastScript());
        host.bridge().showAd("JpRewardVideoTwo");
        host.idle();
        assertEquals("javascript:tapjoy.JpRewardVideoTwoShow();", lastScript());
    }

    @Test
    public void otherRegionUsesOnlyDefaultPlacement() {
        host.chooseRegion("GL");
        assertNull(activity.jpPlacementOne);
        host.bridge().showAd("RewardVideo");
        host.idle();
        assertEquals("javascript:tapjoy.RewardVideoShow();", lastScript());
        host.bridge().showAd("JpRewardVideoOne");
        host.idle();
        // For a JP-only name in region GL, the pending key is the region and the name joined by
        // "_".
        assertEquals("GL_JpRewardVideoOne", activity.pendingAdKey);
    }

    @Test
    public void sdkConnectsAndItsRequestsBringActivityBack() {
        host.chooseRegion("JP");
        assertTrue(Tapjoy.isConnected());
        assertTrue(activity.defaultPlacement.isContentReady());
        boolean[] completed = {false};
        // The lambda records completion. The request must run it and restart MainActivity with
        // FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused.
        activity.onRewardRequest(activity.defaultPlacement, () -> completed[0] = true, "gem", 5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertTrue(completed[0]);
    }
}
