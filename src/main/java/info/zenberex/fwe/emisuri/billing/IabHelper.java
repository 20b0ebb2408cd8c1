/*
 * Talks to the Play Store billing service over a bound AIDL interface. startSetup binds and
 * reports whether in-app items are supported. queryInventoryAsync lists owned purchases on a new
 * thread, launchPurchaseFlow opens the store's purchase screen, and handleActivityResult turns
 * that screen's answer into a Purchase. startSetup must succeed before the other calls, because
 * they use the service field it fills. Only one purchase flow is tracked at a time, through
 * requestCode and purchaseListener, and dispose unbinds and clears them.
 */
package info.zenberex.fwe.emisuri.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

// In-app Billing (API 3) のヘルパー。結果はメインスレッドでリスナーへ返す。
// レシートの検証はゲームサーバーが行う（MainActivityがレシートと署名を送信）。
public class IabHelper {
    /**
     * Codes 0 and above come from the billing service; the negative codes are produced by this
     * class for local failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context context;
    // アプリの公開鍵（Base64）
    private final String signatureBase64;
    /**
     * Bound to the main looper so inventory results reach the listener on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private int requestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void startSetup(final SetupFinishedListener listener) {
        // Android calls these connection callbacks on the main thread, so setup listeners run
        // there.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the field is cleared; no listener is told that the service went away.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The raw code is passed through: 0 means supported, and any other code makes
                    // IabResult.isFailure true.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onSetupFinished(new IabResult(response, "Setup finished."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no matching service exists. In that case
        // onServiceConnected is not called, so failure is reported here at once.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A null continuation token requests the first page of owned in-app items.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // The two lists are parallel: signature i belongs to purchase data i.
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        for (int i = 0; i < data.size(); i++) {
                            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                        }
                    }
                    // A non-zero code still yields a result, with an empty inventory.
                    result = new IabResult(response, "Inventory refresh.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // Whatever the outcome, the listener runs on the main thread through handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is sent as the developer payload, which the store returns inside the
            // purchase data.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both fields are stored only after a good buy intent, so a refused request does not
            // replace an earlier pending flow.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The screen's answer comes back to the activity's onActivityResult, which has to pass
            // it to handleActivityResult along with this requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    // 購入画面の結果。このヘルパーの要求でなければfalse
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no pending flow, return false and are left to
        // the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before any callback, so each flow reports only once; a repeated
        // result with the same code returns false.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // Example: RESULT_CANCELED reports 1 whatever the extra holds, while RESULT_OK with
            // RESPONSE_CODE 3 reports 3.
            int code = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : response;
            listener.onPurchaseFinished(new IabResult(code, "Purchase not completed."), null);
            return true;
        }
        try {
            // A purchase JSON without productId or purchaseToken throws JSONException and is
            // reported as IABHELPER_BAD_RESPONSE.
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void dispose() {
        // Unbinds only when startSetup created a connection, so calling dispose before setup, or
        // twice, does nothing more.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }
}
