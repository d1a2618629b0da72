/*
 * Callbacks for init, login, logout, payment, a generic code-and-message result and extra-data
 * submission.
 */
package com.veldatix.sdk.inner.platform;

import com.veldatix.sdk.inner.base.LoginResult;
import com.veldatix.sdk.inner.base.PayResult;

public interface IListener {
    void onInit();

    void onLoginResult(LoginResult result);

    void onLogout();

    void onPayResult(PayResult result);

    void onResult(int code, String msg);

    void onSubmitExtraDataResult();
}
