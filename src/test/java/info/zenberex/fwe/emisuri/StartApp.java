package info.zenberex.fwe.emisuri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the device would: the game server stand-in and the store, MainActivity, the intro
 * surface; then prints what the WebView shows. With -Dregion=CODE it then chooses that region as the
 * region page's button does, and prints the page shown after the start-up download.
 * Run: mvn -q test -Dtest=StartApp [-Dregion=JP]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.startServer();
        host.launch();
        host.createSurface();
        System.out.println("WebView shows: " + host.shownUrl());
        String region = System.getProperty("region");
        if (region != null) {
            host.chooseRegion(region);
            System.out.println("Region " + AppUtil.getRegion() + " chosen; sound files: "
                    + String.join(", ", host.activity.fileList()));
            System.out.println("WebView shows: " + host.shownUrl());
        }
        host.stop();
    }
}
