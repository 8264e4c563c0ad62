/*
 * Read-only order result: an order id and payment parameters held as an untyped Object.
 */
package com.zenratix.dashen.entity;

/**
 * vip订单信息
 */
public final class VipOrder {
    private String orderId;
    private Object paymentParams;

    public final String getOrderId() {
        return this.orderId;
    }

    public final Object getPaymentParams() {
        return this.paymentParams;
    }
}
