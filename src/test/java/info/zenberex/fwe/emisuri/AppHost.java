/*
 * Fixture shared by the Robolectric tests. It starts an HTTP game server at the host and port of
 * the base_url setting and registers the PlayStore object for binds to com.android.vending. It
 * then launches MainActivity and fires the intro surface callbacks. Tests call startServer, launch
 * and createSurface in that order. They then use bridge to act as the page, and waitFor to let
 * background downloads and billing threads finish. stop shuts the server after each test.
 */
package info.zenberex.fwe.emisuri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;
import standin.GameServer;
import standin.PlayStore;

// The device's part: the game server on this machine, the store, the launch, the intro surface.
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final PlayStore store = new PlayStore(app);
    GameServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // The game server stand-in, where the base_url setting points
    void startServer() throws IOException {
        URI base = URI.create(app.getString(R.string.base_url));
        // Only the host and port are used; the path part of base_url plays no part here.
        server = new GameServer(base.getHost(), base.getPort());
        // The true argument runs the server as a daemon thread, so it cannot keep the test JVM
        // alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    MainActivity launch() {
        // Registered before the activity is built, so any bindService call for that component
        // during start-up is answered by store.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), store);
        // Every media file reports a 100 ms length and no preparation delay. Players reach STARTED
        // at once, and a voice clip ends well within SoundTest's one second of idling.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    // The device creates the intro surface
    void createSurface() {
        // Robolectric's fake holder does not create a surface on its own, so each registered
        // callback is invoked by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    // Chooses a region as the region page's button does, then waits for the page after the start-up download
    void chooseRegion(String code) {
        // The URL is captured before setRegion so the wait can detect any move away from the
        // region page.
        String regionPage = shownUrl();
        bridge().setRegion(code);
        waitFor(() -> !shownUrl().equals(regionPage));
    }

    JavaScriptInterface bridge() {
        // The object registered under the name "android" is what the page reaches as
        // window.android.
        return (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    String shownUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    String baseUrl() {
        return app.getString(R.string.base_url);
    }

    // The store's purchase screen answers the buy intent the app started
    void answerPurchaseScreen() {
        // The purchase screen is started asynchronously after startPurchase, so this polls until
        // the activity has started one for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // store picks the result code and data, approved or not, and receiveResult delivers them
        // to the activity's onActivityResult.
        Instrumentation.ActivityResult answer = store.answer(screen.intent);
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
    }

    void idle() {
        // Runs every task already queued on the main looper, including the bridge's runOnUiThread
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds; background threads go on meanwhile
    void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Every 20 ms the main looper is drained again and the condition
        // rechecked, so work posted from background threads is picked up.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void stop() {
        // server stays null if startServer was never called or threw before assigning it.
        if (server != null) {
            server.stop();
        }
    }
}
