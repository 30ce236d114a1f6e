/*
 * Describes one purchase to be paid: the goods, the caller's own order id, price, count and
 * amount, a callback URL and two free-form parameter strings. The class only stores these values;
 * it never derives or checks one value from another.
 */
package com.alverex.entity;

public class OrderInfo {
    private String goodsID;
    private String goodsName;
    private String goodsDesc;
    private String cpOrderID;
    /**
     * Price, count and amount are independent. Setting price 6.0 and count 2 leaves amount at 0.0
     * until setAmount is called. The submitOrder test sets only the order id and amount 6.0 and
     * expects that amount to be sent as is.
     */
    private double price;
    private int count;
    private double amount;
    private String callbackUrl;
    private String extrasParams;
    private String externalParams;

    public String getGoodsID() {
        return goodsID;
    }

    public void setGoodsID(String goodsID) {
        this.goodsID = goodsID;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public String getExternalParams() {
        return externalParams;
    }

    public void setExternalParams(String externalParams) {
        this.externalParams = externalParams;
    }
}
