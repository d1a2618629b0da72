/*
 * Mutable outcome of a payment, delivered through IListener.onPayResult. It carries the same user,
 * price, product, order, pay type, currency and extension strings as PayOrder, each defaulting to
 * "", but no purchase data. It also carries a send flag.
 */
package com.veldatix.sdk.inner.base;

public class PayResult {
    private String uid = "", price = "", productId = "", orderId = "",
            payType = "", currencyType = "", extension = "";
    /**
     * False until setSend(true) is called; this class only stores the flag and attaches no
     * behaviour to it.
     */
    private boolean send;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }
}
