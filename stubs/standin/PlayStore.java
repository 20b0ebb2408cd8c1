/*
 * STAND-IN for the Play Store's billing service on this machine: the host binds it for the billing intent.
 * SKU details come from its own catalogue; nothing is owned at first; the purchase screen (answer) answers
 * every purchase unpaid (cancelled) unless approveNextPurchase() was called, by a test's own call only.
 */
package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    // sku -> title, price, price in micros, currency
    private static final String[][] CATALOGUE = {
            {"gem_100", "100 Gems", "¥120", "120000000", "JPY"},
            {"gem_500", "500 Gems", "¥490", "490000000", "JPY"},
            {"gem_1200", "1200 Gems", "¥980", "980000000", "JPY"},
    };

    private final Context context;
    // purchaseToken -> {purchase data, signature, sku}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean approveNext;

    public PlayStore(Context context) {
        this.context = context;
    }

    // Only a test's own call: the next purchase is paid.
    public void approveNextPurchase() {
        approveNext = true;
    }

    private static String[] find(String sku) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku)) {
                return item;
            }
        }
        return null;
    }

    private boolean isOwned(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[2].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at version 3 or later is OK here, whereas the Play Store also accepts
        // "subs" where subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : DEVELOPER_ERROR;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] item = find(sku);
                if (item != null) {
                    // Each entry lacks the description field that Play Store details carry.
                    details.add(new JSONObject().put("productId", item[0]).put("type", type).put("title", item[1])
                            .put("price", item[2]).put("price_amount_micros", Long.parseLong(item[3]))
                            .put("price_currency_code", item[4]).toString());
                }
            }
        } catch (JSONException e) {
            return response(DEVELOPER_ERROR);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (find(sku) == null) {
            return response(ITEM_UNAVAILABLE);
        }
        if (isOwned(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        // Nothing here shows a purchase screen for this intent; its result comes from answer(),
        // whereas the Play Store shows its own screen.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    // The purchase screen's answer to a buy intent: paid only when approved, else cancelled.
    public synchronized Instrumentation.ActivityResult answer(Intent screen) {
        if (!approveNext) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        approveNext = false;
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("orderId", "GPA." + Math.abs(token.hashCode()))
                    .put("packageName", screen.getStringExtra("packageName")).put("productId", screen.getStringExtra("sku"))
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", screen.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
            // The signature is a bare SHA-256 digest of the data, whereas the Play Store signs the
            // data with RSA using the app's key pair.
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            owned.put(token, new String[]{data, signature, screen.getStringExtra("sku")});
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
        } catch (JSONException | NoSuchAlgorithmException e) {
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", DEVELOPER_ERROR));
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        // Type and continuation token are ignored here, and no INAPP_PURCHASE_ITEM_LIST is
        // returned, although the Play Store's reply holds one.
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized String consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return String.valueOf(owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED);
    }
}
