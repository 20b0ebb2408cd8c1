/*
 * Boots the app under Robolectric against the local game server and store and prints what it shows
 * at each stage. AppHost's steps run in a fixed order: server, launch, intro surface, then an
 * optional region choice. Each entry of the calls property is matched against
 * JavaScriptInterface's public methods and invoked on the host's bridge. After each call, a
 * two-second loop lets the app run and prints its status whenever it changes.
 */
package info.zenberex.fwe.emisuri;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Starts the app as the device would: the game server stand-in and the store, MainActivity, the intro
 * surface; then prints what the WebView shows. With -Dregion=CODE it then chooses that region as the
 * region page's button does, and prints the page shown after the start-up download and the session cookie. With
 * -Dcalls="name:arg,arg;name" it then calls the bridge as the page's script would, answers any purchase
 * screen as the store does, and prints what the page and the app show each time it changes.
 * Run: mvn -q test -Dtest=StartApp [-Dregion=JP] [-Dcalls="playBgm:play,bgm_title.wav;loadProductList"]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Without the server the start-up download fails and the app stays on the region page, as
        // StartTest shows.
        host.startServer();
        host.launch();
        host.createSurface();
        System.out.println("WebView shows: " + host.shownUrl());
        String region = System.getProperty("region");
        if (region != null) {
            host.chooseRegion(region);
            System.out.println("Region " + AppUtil.getRegion() + " chosen; sound files: "
                    + String.join(", ", host.activity.fileList()));
            System.out.println("WebView shows: " + host.shownUrl() + "; session cookie: " + host.activity.session.getCookieHeader());
        }
        // An unset property gives one empty entry, which is skipped below;
        // "playBgm:play,bgm_title.wav;loadProductList" gives two calls.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps later colons in the arguments; "playBgm:play,bgm_title.wav"
            // gives playBgm with args play and bgm_title.wav.
            String[] parts = call.split(":", 2);
            String[] args = parts.length > 1 ? parts[1].split(",") : new String[0];
            for (Method method : JavaScriptInterface.class.getMethods()) {
                // A name with no match of that arity invokes nothing, and every overload of that
                // arity is invoked.
                if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // Only float parameters are parsed; every other parameter receives the raw
                        // String.
                        values[i] = method.getParameterTypes()[i] == float.class ? (Object) Float.parseFloat(args[i]) : args[i];
                    }
                    method.invoke(host.bridge(), values);
                }
            }
            String shown = null;
            long end = System.currentTimeMillis() + 2000;
            // The window holds about 100 passes at most, since each pass adds 20 ms of app time
            // and 20 ms of sleep.
            while (System.currentTimeMillis() < end) {
                // time goes on in the app as on a device: sounds play to their end
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (shadowOf(host.activity).peekNextStartedActivityForResult() != null) {
                    host.answerPurchaseScreen();
                }
                String now = "WebView shows: " + host.shownUrl() + "; last script: "
                        + shadowOf(host.activity.webView).getLastEvaluatedJavascript() + "; BGM: " + host.activity.bgmName
                        + state(host.activity.bgmPlayer) + "; voice: " + host.activity.voiceName + state(host.activity.voicePlayer);
                // shown starts null, so the first pass always prints.
                if (!now.equals(shown)) {
                    System.out.println(call + " -> " + now);
                    shown = now;
                }
                Thread.sleep(20);
            }
        }
        host.stop();
    }

    private static String state(MediaPlayer player) {
        // When there is no player yet, no state text is added.
        return player == null ? "" : " " + shadowOf(player).getState();
    }
}
