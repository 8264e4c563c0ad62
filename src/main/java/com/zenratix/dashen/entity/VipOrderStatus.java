/*
 * Read-only wrapper holding a nullable Integer order status.
 */
package com.zenratix.dashen.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * vip订单状态
 */
public final class VipOrderStatus {

    /**
     * Only status 1 is named here; a null status or any other value does not equal PAY_SUCCESS.
     */
    public static final int PAY_SUCCESS = 1;
    public static final Companion Companion = new Companion(null);
    private Integer status;

    public final Integer getStatus() {
        return this.status;
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }

        private Companion() {
        }
    }
}
