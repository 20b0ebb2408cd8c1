/*
 * Keeps app-wide static state: the chosen region and the ad placement names derived from it, plus
 * logging under one tag. The region is stored in the "user_pref" preferences under REGION.
 * initRegion must run first, because getBaseUrl, setRegion and every preference read use the
 * context it stores. prepare should follow once a region is known.
 */
package info.zenberex.fwe.emisuri;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppUtil {
    private static final String TAG = "emisuri";
    private static final String REGION_KEY = "REGION";

    // Tapjoy Placement名（prepareで地域ごとに設定）
    static String defaultPlacementName = "";
    static String placementNameOne = "";
    static String placementNameTwo = "";

    private static Context context;
    private static String region;

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    // ゲームサーバーのURL（設定 base_url）
    public static String getBaseUrl() {
        return context.getString(R.string.base_url);
    }

    // 保存済みの地域を読み込む
    public static void initRegion(Context ctx) {
        context = ctx.getApplicationContext();
        // A null result means no region was ever saved, and isRegionSelected treats that as not
        // selected.
        region = getPrefs().getString(REGION_KEY, null);
    }

    public static boolean isRegionSelected() {
        return region != null && region.length() > 0;
    }

    public static String getRegion() {
        // Callers get "" rather than null, so string joins such as the one in prepare never
        // produce "null".
        return region == null ? "" : region;
    }

    // 地域指定ページで選ばれた地域を保存
    public static void setRegion(String code) {
        region = code;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(REGION_KEY, code);
        // apply writes to disk in the background, but the field above is already updated, so
        // getRegion sees the new code at once.
        editor.apply();
    }

    // 地域ごとの広告Placement名
    public static void prepare() {
        // For region "JP" this gives "JP_RewardVideo"; with no region it is just "_RewardVideo".
        // The two other names are fixed whatever the region.
        defaultPlacementName = getRegion() + "_RewardVideo";
        placementNameOne = "JpRewardVideoOne";
        placementNameTwo = "JpRewardVideoTwo";
    }

    public static void onActivityStart(Activity activity) {
        logDebug("onActivityStart: " + activity.getLocalClassName() + " region:" + getRegion());
    }

    private static SharedPreferences getPrefs() {
        return context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }
}
