/*
 * Central singleton that ties a game to login, payment and analytics services. init reads four
 * required string resources, may ask for phone-state permission, and then startSdk sets up
 * AppsFlyer, the Facebook SDK and a billing helper. login picks a ControlUI screen from the stored
 * login type, or starts Facebook or Google sign-in, whose results come back through
 * onActivityResult. pay throttles calls and asks the server for a pay state and an order, then
 * either launches an in-app purchase (verified by the server, then consumed) or opens a web pay
 * page. Results go to at most one registered IListener, and each error also shows a toast.
 */
package com.veldatix.sdk.inner.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.base.GoogleAccount;
import com.veldatix.sdk.inner.base.LoginResult;
import com.veldatix.sdk.inner.base.PayOrder;
import com.veldatix.sdk.inner.base.PayResult;
import com.veldatix.sdk.inner.base.RoleInfo;
import com.veldatix.sdk.inner.callback.PermissionCallback;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.service.PayService;
import com.veldatix.sdk.inner.service.SdkApiClient;
import com.veldatix.sdk.inner.ui.ScreenInfo;
import com.veldatix.sdk.inner.ui.permission.PermissionRequestDialog;
import com.veldatix.sdk.inner.util.BillingHelper;
import com.veldatix.sdk.inner.util.BillingResult;
import com.veldatix.sdk.inner.util.Inventory;
import com.veldatix.sdk.inner.util.Purchase;
import com.veldatix.sdk.inner.utils.AccountStore;
import com.veldatix.sdk.inner.utils.PermissionUtil;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance. init must run first with an Activity, because nearly every
 * method reads activity and packageName, which only init sets.
 */
public class GameSdkCenter {
    private static GameSdkCenter instance;
    private Activity activity;
    private String packageName;
    /**
     * Static so isShowLog can be read without the instance. init sets it from the stored
     * "SHOW_LOG" string, and only when one is present.
     */
    private static boolean showLog = false;

    private CallbackManager callbackManager;// facebook
    private GoogleSignInOptions signInOptions;
    private GoogleSignInClient signInClient;
    private AppEventsLogger appEventsLogger;

    private String facebookAppId;
    private String appsflyerKey;
    private String googleClientId;
    private String googlePayPublicKey;
    /**
     * Shared by several flows. pay overwrites it with server messages or fallback tips,
     * startGooglePurchase overwrites it too, and the later notifyError call reports whatever was
     * stored last.
     */
    private String errorMessage = "錯誤";
    /**
     * The last order built by pay. The purchase callback and the inventory listener both read it,
     * so a new pay call replaces the order they act on.
     */
    private PayOrder payOrder;
    private boolean initialized = false;
    /**
     * Static and created in the constructor. getServiceHandler rebuilds it if it is ever null.
     */
    private static SdkApiClient serviceHandler;
    public final int sdkCode = 65;
    /**
     * Set to true only when billing setup succeeds. Until then startGooglePurchase refuses with
     * code -600.
     */
    private boolean billingReady = false;
    /**
     * The purchase most recently seen by the purchase flow, the inventory listener or
     * consumePurchase. It may be null after a flow that returned no purchase.
     */
    private Purchase purchase;
    public BillingHelper billingHelper;
    /**
     * Runs after each inventory query. It consumes the current order's product first, then walks
     * every owned SKU. consumePurchase clears consumeEnabled, and only onConsumeFinished sets it
     * back, so once one consume has started, the remaining SKUs in the same pass are skipped
     * unless that callback has already run.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryFinished(BillingResult result, Inventory inventory) {
            // billingHelper is nulled by onDestroy, so a query that finishes after disposal does
            // nothing.
            if (billingHelper == null) return;
            // A failed query takes no action, and any owned purchases stay until a later query
            // succeeds.
            if (result.isFailure()) {
                // a failed query leaves nothing to consume
            } else {
                // Checked only when an order with a product id exists; before the first pay call
                // this step is skipped.
                if (payOrder != null && !TextUtils.isEmpty(payOrder.getProductId())) {
                    if (inventory.hasPurchase(payOrder.getProductId())) {
                        purchase = inventory.getPurchase(payOrder.getProductId());
                        if (consumeEnabled)
                            consumePurchase(purchase);
                    }
                }
                // consume every owned purchase
                for (String sku : inventory.getAllOwnedSkus()) {
                    // The loop can reach the order's product again, but by then consumeEnabled is
                    // usually false from the consume just started.
                    Purchase localPurchase = inventory.getPurchase(sku);
                    if (consumeEnabled)
                        consumePurchase(localPurchase);
                }
            }
        }
    };

    /**
     * Starts the in-app purchase for skuId. It needs Play services and a finished billing setup.
     * Request code 1001 and orderId go to launchPurchaseFlow, and the listener below handles the
     * outcome.
     */
    private void startGooglePurchase(String skuId, String orderId) {
        if (!isGooglePlayAvailable(activity)) {
            errorMessage = "google play services is not available in your device";
            notifyError(-300, errorMessage);
            LogUtil.e(errorMessage);
            return;
        }
        if (!billingReady) {
            // The tip text is looked up by resource name in the host package. Code -600 is the
            // same code pay uses for its throttle refusal.
            notifyError(-600, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_google_init_failed", "string", packageName)));
            return;
        }
        // Clearing payEnabled makes pay refuse new orders. The purchase callback, the consume
        // callback, onPaySuccess, onLogoutSuccess and a successful order request each set it back.
        payEnabled = false;
        billingHelper.launchPurchaseFlow(activity, skuId, 1001, new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                LogUtil.e("Purchase finished: " + result + ", purchase: " + purchase);
                // Collects the purchase payload and signature sent to the server for verification,
                // along with the billing result message.
                JSONObject dataObj = new JSONObject();
                try {
                    if (purchase == null) {
                        // Android's JSONObject removes a key when put with null, so with no
                        // purchase both fields are left out. The inventory is queried again so any
                        // purchase that is already owned can still be consumed.
                        dataObj.put("inapp_purchase_data", null);
                        dataObj.put("inapp_data_signature", null);
                        queryInventory();
                    } else {
                        dataObj.put("inapp_purchase_data", purchase.getPurchaseData());
                        dataObj.put("inapp_data_signature", purchase.getSignature());
                    }
                    // Stored even when null, replacing any purchase kept from before.
                    GameSdkCenter.this.purchase = purchase;
                    dataObj.put("message", result.getMessage());
                    payOrder.setPurchaseData(dataObj.toString());
                    // Verification is called before consumption, so the server sees the purchase
                    // data before the item is consumed.
                    verifyPurchase(payOrder);
                    // With a null purchase this only clears consumeEnabled and starts no consume.
                    consumePurchase(purchase);
                    payEnabled = true;
                } catch (JSONException e) {
                    notifyError(-300, "verify failed." + "Exception:" + e);
                    e.printStackTrace();
                }
            }
        }, orderId);
    }

    /**
     * Sends the order and purchase data to the server. Code 1 builds a PayResult from the order
     * fields and reports success. Code -1 retries by recursion. Any other code reports -300 with
     * the server message. Because verifyCount is incremented on every call, starting from 0 calls
     * 1 to 29 may retry, and a -1 on call 30 is reported as an error.
     */
    private void verifyPurchase(PayOrder payOrder) {
        verifyCount++;
        int resultCode = 0;
        String resultMsg = "";
        ApiResponse response = new PayService().verifyGooglePay(payOrder);
        // A null response or state leaves code 0 and an empty message. notifyError then replaces
        // that empty message with the generic error tip.
        if (response != null && response.state != null) {
            resultCode = response.state.optInt("code", 0);
            resultMsg = response.state.optString("msg", "verify failed");
        }
        if (resultCode == 1) {
            PayResult payResult = new PayResult();
            payResult.setUid(payOrder.getUid());
            payResult.setPrice(payOrder.getPrice());
            payResult.setProductId(payOrder.getProductId());
            payResult.setOrderId(payOrder.getOrderId());
            payResult.setPayType(payOrder.getPayType());
            payResult.setCurrencyType(payOrder.getCurrencyType());
            payResult.setExtension(payOrder.getExtension());
            // The isSend flag controls whether onPaySuccess also sends the AppsFlyer purchase
            // event. Any value other than 1 leaves it false.
            if (response.data.optInt("isSend", 0) == 1) {
                payResult.setSend(true);
            }
            onPaySuccess(payResult);
            return;
        } else {
            // Only code -1 counts as retryable; a 0 from a missing response fails at once.
            if (resultCode == -1 && verifyCount < 30) {
                verifyPurchase(payOrder);
            } else {
                notifyError(-300, resultMsg);
            }
        }
    }

    /**
     * Consumes purchase through the billing helper. It clears consumeEnabled first, and
     * onConsumeFinished restores it. A null purchase leaves the flag cleared with nothing pending.
     */
    private void consumePurchase(Purchase purchase) {
        consumeEnabled = false;
        this.purchase = purchase;
        if (this.purchase != null) {
            LogUtil.e("consum Purchase:" + purchase);
            billingHelper.consumeAsync(this.purchase, consumeCallback);
        }
    }

    private boolean payEnabled = true;
    private boolean consumeEnabled = true;
    /**
     * Restores both payEnabled and consumeEnabled whether or not the consume succeeded, so a
     * failed consume does not block later purchases.
     */
    BillingHelper.ConsumeListener consumeCallback = new BillingHelper.ConsumeListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            LogUtil.e("Consumption finished." + "Purchase: " + purchase + ", result: " + result);
            payEnabled = true;
            consumeEnabled = true;
            if (result.isSuccess()) {
                LogUtil.d("Consumptionsuccessful. Provisioning.");
            } else {
                LogUtil.e("Error whileconsuming: " + result);
            }
        }
    };

    /**
     * Treats every result other than ConnectionResult.SUCCESS as unavailable, including Play
     * services that are present but need an update.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isShowLog() {
        return showLog;
    }

    /**
     * Shared with ControlUI, which receives it in startSdk. It holds the ids, keys, login flags
     * and loginResult that isLoggedIn reads.
     */
    private AppConfig sdkData = new AppConfig();
    /**
     * Bound to the main looper, so showToast can be called from any thread and still show the
     * toast on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * addListener accepts only one listener, so every notify loop reaches at most one callback.
     */
    private List<IListener> listeners = new ArrayList<IListener>(1);
    private static Object lock = new Object();
    private int verifyCount = 0;

    /**
     * Lazily creates the single instance. The lock prevents two threads from each building one.
     */
    public static GameSdkCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new GameSdkCenter();
            }
        }
        return instance;
    }

    private GameSdkCenter() {
        serviceHandler = new SdkApiClient();
    }


    /**
     * Returns true when a key is missing; init stops on true. Keys are checked in order, and only
     * the first missing one is reported.
     */
    private boolean initConfig() {
        // Each key is read by resource name from the host package. If a name is not defined,
        // getIdentifier returns 0 and getString throws. The emptiness checks below therefore catch
        // keys that are defined but blank.
        facebookAppId = activity.getString(activity.getResources().getIdentifier("facebook_app_id", "string", packageName));
        appsflyerKey = activity.getString(activity.getResources().getIdentifier("appsflyer_key", "string", packageName));
        googleClientId = activity.getString(activity.getResources().getIdentifier("google_client_id", "string", packageName));
        googlePayPublicKey = activity.getString(activity.getResources().getIdentifier("google_pay_public_key", "string", packageName));
        // Example: facebook_app_id is set but appsflyer_key is blank. Code -100 is reported with
        // the text "appsflyer_key" plus the not-null tip, and init stops before asking for any
        // permission.
        if (TextUtils.isEmpty(facebookAppId)) {
            notifyError(-100, "facebook_app_id" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_null", "string", packageName)));
            return true;
        }
        if (TextUtils.isEmpty(appsflyerKey)) {
            notifyError(-100, "appsflyer_key" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_null", "string", packageName)));
            return true;
        }
        if (TextUtils.isEmpty(googleClientId)) {
            notifyError(-100, "google_client_id" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_null", "string", packageName)));
            return true;
        }
        if (TextUtils.isEmpty(googlePayPublicKey)) {
            notifyError(-100, "google_pay_public_key" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_null", "string", packageName)));
            return true;
        }
        return false;
    }

    /**
     * AppsFlyer and Facebook are set up before billing. Billing only starts its setup here, and
     * billingReady becomes true later in the setup callback.
     */
    private void initSdkModules() {
        initAppsFlyer();

        initFacebook();

        initBilling();

    }

    private void initBilling() {
        billingHelper = new BillingHelper(activity, googlePayPublicKey);
        // Debug logging is always on and does not follow showLog.
        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                LogUtil.d("Setup finished.");

                // On failure billingReady stays false, so every Google purchase is refused until
                // the app runs setup again.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    LogUtil.d("**** TrivialDrive Error: " + result);
                    return;
                }
                // disposed in the meantime
                if (billingHelper == null) return;
                billingReady = true;
                LogUtil.d("Setup successful. Querying inventory.");
                // The first inventory query consumes purchases left over from earlier sessions.
                queryInventory();
            }
        });

    }

    private void initAppsFlyer() {
        // The AppsFlyer device id comes from the same AccountStore device id that startSdk stores
        // in sdkData.androidId.
        AppsFlyerLib.getInstance().setAndroidIdData(AccountStore.getDeviceId(activity));
        AppsFlyerLib.getInstance().setDebugLog(true);
        // The conversion listener only logs what it receives; attribution data is not stored or
        // passed on.
        AppsFlyerLib.getInstance().init(appsflyerKey, new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionDataMap) {
                for (String k : conversionDataMap.keySet())
                    LogUtil.d("onAppOpenAttribution: " + k + "=" + conversionDataMap.get(k));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LogUtil.d("onAttributionFailure:" + errorMessage);

            }

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionDataMap) {
                for (String k : conversionDataMap.keySet())
                    LogUtil.d("onInstallConversionDataLoaded: " + k + "=" + conversionDataMap.get(k));
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                LogUtil.d("onInstallConversionFailure:" + errorMessage);
            }
        });
        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), appsflyerKey);
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        AppsFlyerLib.getInstance().sendPushNotificationData(activity);
        // Read right after tracking starts. onAppsFlyerInit reads it again later.
        sdkData.appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
    }

    private void initFacebook() {
        // activateApp and the logger need the SDK to be initialized first. appEventsLogger is used
        // later by the login, pay and logout handlers, so those must not run before startSdk.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        AppEventsLogger.activateApp(activity);
        appEventsLogger = AppEventsLogger.newLogger(activity, facebookAppId);
        printKeyHash();

    }

    /**
     * Logs a Base64 SHA digest of each app signing certificate under the "KeyHash" tag, the form
     * Facebook login asks for. A lookup or digest failure is only logged.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash", "KeyHash:" + Base64.encodeToString(md.digest(),
                        Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Name not found:" + e.toString());
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e("No such an algorithm:" + e.toString());
        }
    }

    /**
     * Forwards sign-in results from the host activity. Facebook gets every result while a Facebook
     * login is active. Google gets only request code 3222, the code loginGoogle uses. Both checks
     * can match the same call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sdkData.facebookLogin && callbackManager != null) {
            // Pass the activity result to the Facebook SDK.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (sdkData.googleLogin && requestCode == 3222) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. On success the account
     * fields go to ControlUI, which continues the login. On failure the Google flag is cleared and
     * -200 is reported.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String displayName = account.getDisplayName();
            String familyName = account.getFamilyName();
            String givenName = account.getGivenName();
            String email = account.getEmail();
            String id = account.getId();
            String idToken = account.getIdToken();
            String serverAuthCode = account.getServerAuthCode();
            Set<Scope> grantedScopes = account.getGrantedScopes();
            Uri photoUrl = account.getPhotoUrl();
            GoogleAccount googleAccount = new GoogleAccount(displayName,
                    familyName,
                    givenName,
                    email,
                    id,
                    idToken,
                    serverAuthCode,
                    grantedScopes,
                    photoUrl);
            ControlUI.getInstance().onGoogleAccount(googleAccount);
        } catch (ApiException e) {
            sdkData.googleLogin = false;
            notifyError(-200, "google login fail");
            LogUtil.e("google login fail");
            Log.w("ControlCenter", "signInResult:failed code=" + e.getStatusCode());
        }

    }

    /**
     * Needs a non-null billingHelper. It is called from the setup callback and after a purchase
     * flow that returned no purchase.
     */
    private void queryInventory() {
        billingHelper.queryInventoryAsync(inventoryListener);
    }

    /**
     * Reports an error in three ways: a toast, an error log line with the code, and onResult on
     * the registered listener. An empty or null message is replaced by the generic error tip.
     */
    public void notifyError(int code, String message) {
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_error", "string", packageName));
        }
        showToast(message);
        LogUtil.e(message + ";code:" + code);
        for (IListener listener : listeners) {
            listener.onResult(code, message);
        }
    }

    /**
     * Called when a login finishes. It logs the Facebook and AppsFlyer login events and sets the
     * AppsFlyer customer id to the uid. It does not store result in sdkData itself.
     */
    public void onLoginSuccess(LoginResult result) {
        showToast(activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_login_success", "string", packageName)));
        LogUtil.e("登錄成功:" + result.toString());
        appEventsLogger.logEvent("Login");
        Map<String, Object> eventLoginValue = new HashMap<>();
        eventLoginValue.put("af_channel", sdkData.channel);
        eventLoginValue.put("af_content_type", "category_a");

        AppsFlyerLib.getInstance().trackEvent(activity, "af_login", eventLoginValue);
        AppsFlyerLib.getInstance().setCustomerUserId(result.getUid());
        for (IListener listener : listeners) {
            listener.onLoginResult(result);
        }
    }


    /**
     * Reports a verified payment. The price string is parsed as a double, so a non-numeric price
     * throws NumberFormatException. Currency.getInstance needs a valid ISO 4217 code such as
     * "USD". Example: price "4.99" with "USD" logs a purchase of 4.99 USD.
     */
    public void onPaySuccess(PayResult result) {
        showToast(activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_pay_success", "string", packageName)));
        payEnabled = true;
        appEventsLogger.logPurchase(BigDecimal.valueOf(Double.parseDouble(result.getPrice())),
                Currency.getInstance(result.getCurrencyType()));

        LogUtil.e("isSend:" + result.isSend());
        // The AppsFlyer revenue event is sent only when the server's verify response set isSend to
        // 1.
        if (result.isSend()) {
            Map<String, Object> eventPurchaseValue = new HashMap<>();
            eventPurchaseValue.put("af_revenue", result.getPrice());
            eventPurchaseValue.put("af_content_type", result.getPayType());
            eventPurchaseValue.put("af_content_id", result.getProductId());
            eventPurchaseValue.put("af_currency", result.getCurrencyType());
            AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase", eventPurchaseValue);
        }
        for (IListener listener : listeners) {
            listener.onPayResult(result);
        }

    }

    /**
     * Called from outside this class. It refreshes the AppsFlyer id and then signals the listener
     * that the SDK is ready.
     */
    public void onAppsFlyerInit() {
        sdkData.appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
        for (IListener listener : listeners) {
            listener.onInit();
        }
    }

    /**
     * Also sets payEnabled back to true, so a new session is not blocked by a purchase left
     * unfinished.
     */
    public void onLogoutSuccess() {
        showToast(activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_logout_success", "string", packageName)));
        payEnabled = true;
        appEventsLogger.logEvent("Logout");
        for (IListener listener : listeners) {
            listener.onLogout();
        }
    }

    public void onSubmitExtraData() {
        for (IListener listener : listeners) {
            listener.onSubmitExtraDataResult();
        }
    }

    /**
     * Only the first non-null listener is kept; later calls are ignored, and there is no way to
     * remove it.
     */
    public void addListener(IListener listener) {
        if (listeners != null && listeners.size() == 0 && listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Uses the main-looper handler when it exists, and the activity's own UI-thread method only as
     * a fallback.
     */
    public void runOnUiThread(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Before init, activity is null and the message is dropped without any error.
     */
    public void showToast(final String message) {
        if (activity != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Time of the last pay attempt, accepted or refused; it starts at 0.
     */
    private long lastActionTime;

    /**
     * Starts a payment. Attempts must be at least 10 000 ms apart, and payEnabled must be true. A
     * refused attempt still resets the timer. Example: accepted at t=0, refused at t=4000, so the
     * next attempt is accepted only from t=14000.
     */
    public void pay(JSONObject json) {
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastActionTime >= 10000 && payEnabled) {
            lastActionTime = nowTime;
        } else {
            notifyError(-600, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_operate_often", "string", packageName)));
            lastActionTime = nowTime;
            return;
        }
        // This check runs after the throttle, so an attempt made before init still starts the
        // 10-second window.
        if (!isInitialized()) {
            notifyError(-300, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_init", "string", packageName)));
            return;
        }
        if (!isLoggedIn()) {
            notifyError(-300, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_login", "string", packageName)));
            return;
        }
        // Missing fields become empty strings, except price, which defaults to "0".
        String sid = json.optString("serverId", "");
        String serverName = json.optString("serverName", "");
        String rid = json.optString("roleId", "");
        String roleName = json.optString("roleName", "");
        String roleLevel = json.optString("roleLevel", "");
        String price = json.optString("price", "0");
        String pdId = json.optString("productId", "");
        String productName = json.optString("productName", "");
        String currencyType = json.optString("currencyType", "");
        String notifyUrl = json.optString("notifyURL", "");
        String extension = json.optString("extension", "");

        if (TextUtils.isEmpty(pdId)) {
            notifyError(-300, "productId" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_null", "string", packageName)));
            return;
        }
        // Safe to read because isLoggedIn has already confirmed loginResult is non-null.
        String accountId = sdkData.loginResult.getUid();
        int code = 0;

        // First request: asks the server which payment route applies to this product and role.
        ApiResponse response = new PayService().getPayState(accountId, price, sid, serverName, rid, roleName, roleLevel, pdId, productName, currencyType, extension);

        if (response != null && response.state != null) {
            code = response.state.optInt("code", 0);
            // The server message replaces errorMessage, or the pay-state tip does if the message
            // is missing. With no response, the message from an earlier failure is kept.
            errorMessage = response.state.optString("msg", activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_paystate_failed", "string", packageName)));
        }
        String payState = "";
        // payState is read only when the code is 1. An empty payState stops the payment here with
        // errorMessage.
        if (code == 1) {

            payState = response.data.optString("payState", "");
        }
        if (TextUtils.isEmpty(payState)) {
            notifyError(-300, errorMessage);
            return;
        }
        // the pay state result must not count for the order request
        code = 0;
        // Second request: creates the order, adding notifyUrl, and returns the order id and a pay
        // URL.
        ApiResponse getOrderResponse = new PayService().getOrder(accountId, price, sid, serverName, rid, roleName, roleLevel, pdId, productName, currencyType, notifyUrl, extension);

        if (getOrderResponse != null && getOrderResponse.state != null) {
            code = getOrderResponse.state.optInt("code", 0);
            errorMessage = getOrderResponse.state.optString("msg", activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_order_failed", "string", packageName)));
        }
        if (code == 1) {
            String orderId = getOrderResponse.data.optString("order_id", "");
            String payUrl = getOrderResponse.data.optString("pay_url", "");
            // Set back to true here; startGooglePurchase clears it again for route "1".
            payEnabled = true;

            // Replaces the previous order, which the purchase callback and inventory listener read
            // from now on.
            payOrder = new PayOrder();
            payOrder.setUid(accountId);
            payOrder.setPrice(price);
            payOrder.setCurrencyType(currencyType);
            payOrder.setProductId(pdId);
            payOrder.setOrderId(orderId);
            payOrder.setPayType(payState);
            payOrder.setExtension(extension);
            // "1" starts the Google purchase and "2" opens the web pay page through ControlUI. Any
            // other value creates the order but launches nothing and reports no error.
            switch (payState) {
                case "1":
                    startGooglePurchase(pdId, orderId);
                    break;
                case "2":
                    ControlUI.getInstance().openPayPage(activity, payOrder, payUrl);
                    break;
                default:
                    break;
            }
        } else {
            notifyError(-300, errorMessage);
        }

    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Called from init directly, or after the permission is granted. ControlUI is initialized
     * only if the SDK is not yet marked initialized.
     */
    public void startSdk(Context context, String appId, String appKey) {
        // appId and appKey are stored before the SDK info request, so that request can read them
        // from sdkData.
        sdkData.appId = appId;
        sdkData.appKey = appKey;

        // loadSdkInfo
        serviceHandler.getSdkInfo();
        // Needs the activity set by init, so startSdk must not run before init.
        sdkData.androidId = AccountStore.getDeviceId(activity);
        // Runs on every startSdk call, so a second init call sets up the third-party SDKs and
        // billing again.
        initSdkModules();
        if (!isInitialized()) {
            ControlUI.getInstance().init(sdkData, context, appId, appKey);
        }
    }

    /**
     * Sends role details to the server. type defaults to "5", the only type allowed before login;
     * it is sent with an empty account id. Other types need a login.
     */
    public void reportRole(JSONObject json) {
        String type = json.optString("type", "5");
        if (!isInitialized()) {
            notifyError(-500, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_init", "string", packageName)));
            return;
        }
        if (!isLoggedIn() && !"5".equals(type)) {
            notifyError(-500, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_login", "string", packageName)));
            return;
        }
        // type "5" may be reported before login
        String accountId = isLoggedIn() ? sdkData.loginResult.getUid() : "";
        String sid = json.optString("serverId", "");
        String serverName = json.optString("serverName", "");
        String rid = json.optString("roleId", "");
        String roleName = json.optString("roleName", "");
        String roleLevel = json.optString("roleLevel", "");
        String vipLevel = json.optString("payLevel", "");
        String extension = json.optString("extension", "");
        RoleInfo roleInfo = new RoleInfo(accountId, sid, serverName, rid, roleName, roleLevel, vipLevel, extension);

        serviceHandler.loginEnterGame(roleInfo);
    }

    /**
     * Forwards billing results to the billing helper. The host must call this on its own, apart
     * from onActivityResult, and only after startSdk has created billingHelper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both conditions are needed: ScreenInfo.orientation must not be -1, and setInitialized must
     * have been called. Nothing in this class calls setInitialized.
     */
    public boolean isInitialized() {
        if (sdkData == null) return false;
        return ScreenInfo.orientation != -1 && initialized;
    }

    public void setInitialized() {
        initialized = true;
    }

    public boolean isLoggedIn() {
        return sdkData.loginResult != null;
    }

    /**
     * 登入
     */
    public void login() {
        if (!isInitialized()) {
            notifyError(-200, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_init", "string", packageName)));
            return;
        }
        // The device token is loaded from storage only once, the first time it is empty.
        if (TextUtils.isEmpty(sdkData.deviceToken))
            sdkData.deviceToken = AccountStore.getAccountToken(getInstance().getContext());
        // A switch on a null String throws NullPointerException, so this depends on readValue
        // returning non-null. Any value other than the four listed opens the main login dialog.
        String loginType = AccountStore.readValue(activity, "loginType");
        boolean isBindEmail = AccountStore.readBoolean(activity, "isBindEmail");
        sdkData.emailBound = isBindEmail;
        switch (loginType) {
            case "visitor":
                ControlUI.getInstance().showVisitorLogin();
                break;
            case "email":
                ControlUI.getInstance().showEmailLogin();
                break;
            case "facebook":
                ControlUI.getInstance().showFacebookLogin();
                break;
            case "google":
                ControlUI.getInstance().showGoogleLogin();
                break;
            default:
                ControlUI.getInstance().showDialog(activity, ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
                break;
        }
    }

    /**
     * FB登入
     */
    public void loginFacebook() {
        // The flag is set before the login starts, so onActivityResult forwards the result to
        // callbackManager. Each call creates a new CallbackManager and registers the callback
        // again.
        sdkData.facebookLogin = true;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<com.facebook.login.LoginResult>() {
                    @Override
                    public void onSuccess(com.facebook.login.LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    private void handleLoginResult(com.facebook.login.LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        LogUtil.e("userId:" + userId);
                        // The Facebook user id and token go to ControlUI, which finishes the login
                        // with the server.
                        ControlUI.getInstance().loginFacebookToken(userId, token);
                    }

                    @Override
                    public void onCancel() {
                        sdkData.facebookLogin = false;
                        notifyError(-200, "facebook" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_login_cancel", "string", packageName)));
                        LogUtil.e("登录取消");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        LogUtil.e("登录错误:" + exception);
                        sdkData.facebookLogin = false;
                        notifyError(-200, "facebook" + activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_login_failed", "string", packageName)) + exception);
                        // An authorization failure also ends the Facebook session, so the next
                        // attempt starts without a stale token.
                        if (exception instanceof FacebookAuthorizationException) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                });
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        // Only the public_profile permission is requested; the result arrives through
        // onActivityResult.
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /**
     * Google登入
     */
    public void loginGoogle() {
        if (!isGooglePlayAvailable(activity)) {
            notifyError(-200, "GooglePlay Service is not available");
            return;
        }
        sdkData.googleLogin = true;
        // The id token is requested for googleClientId, which initConfig has already checked is
        // non-empty.
        signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken(googleClientId)
                .requestProfile()
                .build();
        signInClient = GoogleSignIn.getClient(activity, signInOptions);
        // Signs out first and starts the sign-in intent only when the sign-out completes. This
        // clears the cached account, so a different account can be chosen; the result returns with
        // request code 3222.
        signInClient
                .signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("ControlCenter", "onComplete: google logout");
                        Intent signInIntent = signInClient.getSignInIntent();
                        activity.startActivityForResult(signInIntent, 3222);
                    }
                });
    }

    /**
     * Clears loginResult and the Facebook session at once. The Google flag is cleared only when
     * its sign-out completes. onLogoutSuccess runs right away without waiting for Google.
     */
    public void logout() {
        if (!isLoggedIn()) {
            notifyError(-400, activity.getString(activity.getResources().getIdentifier("com_veldatix_sdk_tip_not_login", "string", packageName)));
            return;
        }
        sdkData.loginResult = null;
        if (sdkData.facebookLogin) {
            LoginManager.getInstance().logOut();
            sdkData.facebookLogin = false; // clean up
        }
        Log.e("google", "logout: ");
        if (sdkData.googleLogin) {
            signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    sdkData.googleLogin = false; // clean up
                    Log.d("ControlCenter", "onComplete: google logout");
                }
            });
        }
        onLogoutSuccess();
    }

    public AppConfig getSdkData() {
        return sdkData;
    }

    /**
     * Rebuilds the client if the static field is null, so callers always get an instance.
     */
    public SdkApiClient getServiceHandler() {
        if (serviceHandler == null) {
            serviceHandler = new SdkApiClient();
        }
        return serviceHandler;
    }

    /**
     * Returns the activity set by init, or null before init.
     */
    public Context getContext() {
        return activity;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Disposes billing and nulls the helper, so setup and inventory callbacks that arrive later
     * return without acting. billingHelper is nulled even if dispose throws.
     */
    public void onDestroy() {
        AppEventsLogger.deactivateApp(activity);
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
                billingHelper = null;
            }
        } catch (Exception e) {
            LogUtil.e("Error: " + e.getMessage());
            billingHelper = null;
        }
    }

    /**
     * The context is cast to Activity, so any other kind of Context throws ClassCastException.
     * Boolean.parseBoolean is true only for "true", ignoring case. If a required key is missing,
     * init stops at initConfig. Without READ_PHONE_STATE, startSdk runs only after the dialog
     * reports that the permission was granted.
     */
    public void init(Context context, String appId, String appKey) {
        Log.i("VeldaTixSdk", "Japan Ver#1.0.9");
        this.activity = (Activity) context;
        packageName = activity.getPackageName();
        String isShowLog = AccountStore.readString(activity, "SHOW_LOG");
        if (isShowLog != null) {
            GameSdkCenter.showLog = Boolean.parseBoolean(isShowLog);
        }
        if (initConfig()) {
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE
        };
        boolean hasPermissions =  PermissionUtil.hasPermissions(activity, permissions);
        if (!hasPermissions) {
            PermissionRequestDialog permissionRequestDialog = new PermissionRequestDialog(
                    activity, permissions,
                    new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startSdk(activity, appId, appKey);
                        }
                    });
            permissionRequestDialog.show();
        } else {
            startSdk(activity, appId, appKey);
        }
    }
}
