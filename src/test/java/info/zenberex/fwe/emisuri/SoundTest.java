/*
 * Robolectric tests of sound playback driven through the page bridge. BGM loops, and a new player
 * starts only for a new name. Voice clips play once, volumes are saved and passed to the page, and
 * players pause, resume and are released with the activity lifecycle. Files not bundled in the app
 * are first fetched from the local game server, so those checks wait with waitFor. Setup neither
 * picks a region nor creates the surface.
 */
package info.zenberex.fwe.emisuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

// Jobs 6 to 9: BGM, voice, volume settings, pause and resume
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host.startServer();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void bundledBgmPlaysLoopingAtSavedVolumeAndStops() {
        // The volume is set before any player exists, to check that the saved value is applied
        // when a player is created.
        activity.setBgmVolume(0.3f);
        // The test runs on the main thread, where runOnUiThread executes at once, so the player is
        // ready on the next line.
        host.bridge().playBgm("play", "bgm_title.wav");
        MediaPlayer player = activity.bgmPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        assertTrue(player.isLooping());
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);

        // Asking again for the BGM already playing keeps the same player instead of restarting it.
        host.bridge().playBgm("play", "bgm_title.wav");
        assertSame(player, activity.bgmPlayer);

        // Stop releases the player, clears the field and resets the name to "".
        host.bridge().playBgm("stop", "");
        assertNull(activity.bgmPlayer);
        assertEquals("", activity.bgmName);

        // a BGM only on the server is downloaded, then plays
        host.bridge().playBgm("play", "bgm_battle.wav");
        host.waitFor(() -> activity.bgmPlayer != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity.bgmPlayer));
    }

    @Test
    public void voiceOnlyOnServerIsDownloadedThenPlays() {
        host.bridge().playVoice("play", "voice_hello.wav");
        host.waitFor(() -> activity.voicePlayer != null);
        // The download is stored in the app's private files under the same name.
        assertTrue(activity.getFileStreamPath("voice_hello.wav").exists());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity.voicePlayer));
        assertFalse(activity.voicePlayer.isLooping());
        assertEquals("voice_hello.wav", activity.voiceName);

        // the clip plays to its end; played again, it starts anew
        MediaPlayer first = activity.voicePlayer;
        // Advancing one second lets the 100 ms clip set up in AppHost play to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.bridge().playVoice("play", "voice_hello.wav");
        // Playing the finished clip again releases the old player and starts a new one.
        assertEquals(ShadowMediaPlayer.State.END, state(first));
        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity.voicePlayer));
    }

    @Test
    public void volumeSettingsAreSavedAppliedAndPassedToPage() {
        host.bridge().playBgm("play", "bgm_title.wav");
        host.bridge().setBgmVolume(0.2f);
        assertEquals(0.2f, shadowOf(activity.bgmPlayer).getLeftVolume(), 0.001f);
        // The value reaches the page's volume function through a javascript: URL, which is why
        // shownUrl records it.
        assertEquals("javascript:bgmFnc.volume(0.2)", host.shownUrl());

        host.bridge().setVoiceVolume(0.7f);
        assertEquals("javascript:seFnc.volume(0.7)", host.shownUrl());
        // The voice volume is also saved in the preferences, under VOICE_VOLUME.
        assertEquals(0.7f, host.app.getSharedPreferences("user_pref", 0).getFloat("VOICE_VOLUME", 0), 0.001f);
    }

    @Test
    public void audioPausesAndResumesWithActivity() {
        host.bridge().playBgm("play", "bgm_title.wav");
        // Pausing the activity pauses the BGM, and resuming starts it again.
        host.controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(activity.bgmPlayer));
        host.controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity.bgmPlayer));

        // leaving the app while the music is paused releases it
        MediaPlayer player = activity.bgmPlayer;
        // Running on through stop and destroy leaves the player in END, that is, released.
        host.controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, state(player));
    }
}
