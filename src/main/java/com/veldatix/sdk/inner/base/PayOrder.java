/*
 * Mutable description of one purchase request: the user, price and currency, product id, order id,
 * pay type, an extension string and the purchase data. Every field starts as "", and each setter
 * stores exactly what it is given. ControlUI hands an instance, together with the pay URL, to the
 * pay web dialog.
 */
package com.veldatix.sdk.inner.base;

public class PayOrder {
    /**
     * Price is kept as the given string; nothing here parses or checks it as a number.
     */
    private String uid = "", price = "", currencyType = "", productId = "", orderId = "",
            payType = "", extension = "", purchaseData = "";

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

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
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

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }
}
