/*
 * Initialises the SDK behind a loading dialog. onCreate calls startInit, which checks the app id
 * and key. When both are present, a worker thread fills the shared AppConfig with ids, screen
 * info, saved accounts and advertising data, waits one second and posts stepOne. The handler hides
 * the loading view. On stepOne it records the AppsFlyer id, runs the first-launch check and marks
 * the SDK initialised; on stepTwo it reports error -100.
 */
package com.veldatix.sdk.inner.ui.loading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.service.SdkApiClient;
import com.veldatix.sdk.inner.ui.ScreenInfo;
import com.veldatix.sdk.inner.utils.AccountStore;
import com.veldatix.sdk.inner.utils.AdvertisingHelper;

public class InitLoadingDialog extends LoadingBase {

    /**
     * Message codes for the handler: stepOne means init finished and stepTwo means bad parameters.
     */
    private final int stepOne = 1;
    private final int stepTwo = 2;
    private final int stepThree = 3;

    private Context appContext;
    private String gameId, gameKey;
    private String errorMessage;

    private AppConfig gameData;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            // Runs for every message, so the loading view closes whether init succeeded or failed.
            ControlUI.getInstance().hideLoading();
            if (msg.what == stepOne) {
                gameData.appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(appContext);

                checkFirstLaunch();

                // Only reached after the worker thread has filled appId, appKey, accounts and ad
                // data, so setInitialized follows them.
                GameSdkCenter.getInstance().setInitialized();
                GameSdkCenter.getInstance().onAppsFlyerInit();

            } else if (msg.what == stepTwo) {
                GameSdkCenter.getInstance().notifyError(-100, errorMessage);
            }
        }
    };

    public InitLoadingDialog(AppConfig gameData, Context context, String gameId, String gameKey) {
        super(context, null, "   veldatix ", context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_initing", "string", context.getPackageName())));

        this.gameData = gameData;
        this.appContext = context;
        this.gameId = gameId;
        this.gameKey = gameKey;
    }

    private String getChannelName(Context context) {
        // Reads the stored value under "u8channel_" through AccountStore.
        return AccountStore.readValue(context, "u8channel_");
    }

    private void checkFirstLaunch() {
        // The preferences file is named after the host package, and "FIRST" defaults to true, so a
        // fresh install or cleared data counts as a first launch.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        gameData.firstLaunch = sharedPreferences.getBoolean("FIRST", true);

        if (gameData.firstLaunch) { //第一次 初始化，则需要 通知服务端

            SdkApiClient apiClient = new SdkApiClient();
            // Sent once per install; once the flag below is stored, later launches skip this
            // branch.
            apiClient.notifyInitSdk();


            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("FIRST", false);
            // commit writes synchronously, so the flag is on disk before the next check.
            editor.commit();
        }
    }

    public void startInit(final Context context, final String appId, final String appKey) {
        // The channel is read before the parameter check, so it is set on both paths.
        gameData.channel = getChannelName(context);
        // An empty id or key fails at once with stepTwo, without starting the worker thread.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {

            errorMessage = context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_param_null", "string", context.getPackageName()));
            handler.sendEmptyMessage(stepTwo);

        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    gameData.appId = appId;
                    gameData.appKey = appKey;

                    ScreenInfo.loadDisplayInfo(appContext);
                    gameData.accounts = AccountStore.loadAccounts(appContext);
                    if (gameData.accounts != null && gameData.accounts.size() > 0) {
                        // The last saved account becomes current, e.g. with three accounts, the
                        // one at index 2.
                        gameData.currentAccount = gameData.accounts.get(gameData.accounts.size() - 1);
                    }

                    gameData.extraInfo = null;
                    // Advertising data is read only when the Play Store package is installed;
                    // otherwise advertisingId and limitAdTracking keep their previous values.
                    if (AccountStore.isAppInstalled(appContext, "com.android.vending")) {
                        try {
                            AdvertisingHelper.AdvertisingInfo info = AdvertisingHelper.getAdvertisingInfo(appContext);
                            gameData.advertisingId = info.getId();
                            //GoogleAdId 统一做小写处理
                            if (!TextUtils.isEmpty(gameData.advertisingId)) {
                                // The empty check comes first, so a null id never reaches
                                // toLowerCase.
                                gameData.advertisingId = gameData.advertisingId.toLowerCase();
                            }
                            gameData.limitAdTracking = info.isLimitAdTrackingEnabled();

                        } catch (Exception e) {
                            // A failed lookup is swallowed, so init still completes with stepOne.
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Keeps the loading dialog up for at least one second after the work
                        // above; an interrupt only shortens the wait.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(stepOne);
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("loadingInit---开启初始化线程");
        startInit(appContext, gameId, gameKey);
    }
}
