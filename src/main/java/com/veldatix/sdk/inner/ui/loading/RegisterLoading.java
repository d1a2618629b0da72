/*
 * Registers an email account on a background thread and handles the result on a Handler. On
 * success it shows a toast, copies the credentials into the current account, saves them with
 * AccountStore and opens the email login dialog. On failure it deletes the cache file, keeps the
 * email and password as pending values, reopens the registration dialog and reports the error. The
 * worker sends the server's status code as the message's what, through ControlUI.getHandler(), and
 * only if a handler is registered.
 */
package com.veldatix.sdk.inner.ui.loading;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.service.SdkApiClient;
import com.veldatix.sdk.inner.utils.AccountStore;
import com.veldatix.sdk.inner.utils.PathConfig;

import java.io.File;

public class RegisterLoading extends LoadingBase
{
	/**
	 * Set by the worker from the server's "msg" and read by the handler on failure. It stays null
	 * if the request throws.
	 */
	private String resultMessage;
	private Context dialogContext;
    private String email = "";
    private String password = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
	{
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg)
		{
            // The handler unregisters itself first, and the worker checks ControlUI.getHandler()
            // for null before sending. As a result, a result that arrives after this point is
            // dropped.
            ControlUI.setHandler(null);
            ControlUI.getInstance().hideLoading();

			AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
			// what holds the server code, and only 1 is success. Any other value, such as 0 after
			// an exception or a code of 2, takes the failure branch.
			if (msg.what == 1)
			{
				GameSdkCenter.getInstance().showToast(dialogContext.getString(
						dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_reg_success", "string",
								dialogContext.getPackageName())));
                appConfig.currentAccount.setEmail(email);
				appConfig.currentAccount.setPassword(password);
				AccountStore.saveAccount(dialogContext, appConfig.accounts,
                        email, password);
				ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
			}
			else
			{
				deleteCacheFile();
                appConfig.pendingEmail = email;
                appConfig.pendingPassword = password;
				ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.REG_EMAIL, "");
				GameSdkCenter.getInstance().notifyError(-200, resultMessage);
			}
		}
	};

	public RegisterLoading(Context context, String email, String password)
	{
		super(context, null, email,
				context.getString(
						context.getResources().getIdentifier("com_veldatix_sdk_tip_reg", "string", context.getPackageName())));

		dialogContext = context;
		this.email = email;
		this.password = password;
	}

	private void deleteCacheFile()
	{
		File cacheFile = new File(PathConfig.cachePath);
		// The cache is deleted only if the path exists and is a regular file, so a directory at
		// that path is left alone. The result of delete is not checked.
		if (cacheFile.exists() && cacheFile.isFile())
		{
			cacheFile.delete();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        ControlUI.setHandler(handler);

		new RegisterTask().start();
	}

	public class RegisterTask extends Thread
	{
		@Override
		public void run()
		{
			// status is declared outside the try, so an exception leaves it at 0, which the
			// handler treats as failure.
			int status = 0;
			try
			{
				ApiResponse result = new SdkApiClient().registerEmail(email, password);
				LogUtil.d("reg result:" + result.toString());

				status = result.state.optInt("code", 0);
				resultMessage = result.state.optString("msg");

				if (status == 1)
				{
                    // pendingCallback is cleared only on a successful registration.
                    GameSdkCenter.getInstance().getSdkData().pendingCallback = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

            // If no handler is registered, the status is dropped, and nothing in this class
            // dismisses the loading view.
            if (ControlUI.getHandler() != null)
            {
                ControlUI.getHandler().sendEmptyMessage(status);
			}
		}
	}
}
