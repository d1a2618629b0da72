/*
 * Shows a payment page in a WebView, and when the dialog closes for any reason, asks the server
 * for the order's state and reports it to the game. onCreate makes the window fullscreen, loads
 * the layout, sets up the WebView, loads payUrl and then installs dismissListener. The close
 * button only dismisses the dialog. The dismiss listener does the work on a new thread: it waits
 * 1500 ms, queries the order by id, and calls onPaySuccess with a PayResult or notifyError with
 * -300. payOrder supplies the order id and every field copied into the result.
 */
package com.veldatix.sdk.inner.ui.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.veldatix.sdk.inner.base.PayOrder;
import com.veldatix.sdk.inner.base.PayResult;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.service.PayService;
import com.veldatix.sdk.inner.ui.BaseDialog;
import com.veldatix.sdk.inner.ui.ResourceUtil;

public class PayWebDialog extends BaseDialog implements View.OnClickListener {

    /**
     * The order whose id is queried after dismissal and whose fields are copied into the
     * PayResult.
     */
    private PayOrder payOrder;

    private String payUrl;

    private WebView webView;

    private ProgressBar progressBar;

    private ImageView closeButton;


    public PayWebDialog(Context context, PayOrder payOrder, String payUrl) {
        super(TYPE.PAY, context);
        this.payOrder = payOrder;
        this.payUrl = payUrl;
    }


    /**
     * Fires on every dismissal, so closing the dialog by any route starts one order query.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The order query sleeps and blocks, so it runs off the UI thread; PayService makes its
            // handler here, where there is a looper.
            final PayService payService = new PayService();
            new Thread() {
                @Override
                public void run() {
                    // 回调，重新查询一下订单信息，然后开发商进行回调
                    try {
                        // Gives the server time to record the payment before the query; an
                        // interrupt ends the wait early and the query still runs.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //重新查询

                    ApiResponse response = payService.queryPay(payOrder.getOrderId());
                    // These defaults make a null response or state count as failure with an empty
                    // message.
                    int code=0;
                    String msg="";
                    if (response != null && response.state != null) {
                        code = response.state.optInt("code", 0);
                        // When state has no "msg", the pay-failed text is used; a msg that is
                        // present but empty stays empty and is replaced below.
                        msg = response.state.optString("msg", context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_pay_failed", "string", context.getPackageName())));
                    } 

                    // Only code 1 counts as paid; anything else, cancelled payments included, is
                    // reported as an error.
                    if(code==1){
                        //支付成功
                        PayResult result = new PayResult();
                        result.setUid(payOrder.getUid());
                        result.setPrice(payOrder.getPrice());
                        result.setProductId(payOrder.getProductId());
                        result.setOrderId(payOrder.getOrderId());
                        result.setPayType(payOrder.getPayType());
                        result.setCurrencyType(payOrder.getCurrencyType());
                        result.setExtension(payOrder.getExtension());
                        // isSend defaults to 0 when absent, which leaves the result's send flag at
                        // its default.
                        if(response.data.optInt("isSend", 0)==1){
                            result.setSend(true);
                        }

                        GameSdkCenter.getInstance().onPaySuccess(result);
                    }else{
                        // 支付失败，或者支付取消了，都统一成支付失败
                        if(TextUtils.isEmpty(msg)){
                            // Example: a null response gives code 0 and msg "", so the pay-cancel
                            // text goes out with -300.
                            msg = context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_pay_cancel", "string", context.getPackageName()));
                        }
                        GameSdkCenter.getInstance().notifyError(-300, msg);
                    }
                }
            }.start();
        }
    };


    private void initViews() {
        progressBar = (ProgressBar) findViewById(ResourceUtil.getResourceId("veldatix_pay_webview_progress", "id"));
        webView = (WebView) findViewById(ResourceUtil.getResourceId("veldatix_pay_webview", "id"));

        final WebSettings webSettings = webView.getSettings();
        // MEDIUM stays for any density not listed, such as xhdpi and above. High density zooms out
        // with FAR, and low density zooms in with CLOSE.
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                break;
        }

        // JavaScript is on for the payment page, and further down scripts are also allowed to open
        // windows without a user gesture.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultZoom(zoomDensity);

        // This second call is the one in effect, so overview mode is off when the page loads.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.e("shouldOverrideUrlLoading");
                // Web links stay in this WebView; other schemes return false and are left to
                // WebView's default handling.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogUtil.e("shouldOverrideUrlLoading1:" + request);
                Uri url;
                // On Lollipop and later the current load stops before the new web URL loads; below
                // that, or for a non-web scheme, false is returned.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl();
                    String urlString = url.toString();
                    if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
                        webView.stopLoading();
                        view.loadUrl(urlString);
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.e("onPageFinished");
                // Hidden when each page finishes and shown again by onPageStarted, so the bar
                // tracks every navigation, redirects included.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtil.e("onPageStarted");
                showProgress();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                LogUtil.e("onPageCommitVisible");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                LogUtil.e("onRenderProcessGone");
                // Falls back to the default WebViewClient behaviour after logging.
                return super.onRenderProcessGone(view, detail);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                LogUtil.e("onScaleChanged");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Loaded only after both clients are set, so the first page already goes through them.
        webView.loadUrl(payUrl);

        closeButton = (ImageView) findViewById(ResourceUtil.getResourceId("veldatix_pay_webview_close", "id"));
        closeButton.setOnClickListener(this);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dismissing here is what starts the order query in dismissListener.
        if (v == closeButton) {

            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_pay_web", "layout"));

        // initViews needs the layout from setContentView to find the WebView, the progress bar and
        // the close button.
        initViews();

        // Set last, after the views exist; a dismissal before this line would not query the order.
        this.setOnDismissListener(dismissListener);
    }
}
