/*
 * Carries a VIP review record made of an image, a nullable Integer status and a remark, with Gson
 * mapping each field to the JSON key of the same name.
 */
package com.zenratix.dashen.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import com.google.gson.annotations.SerializedName;

/**
 * VIP 审核信息
 */
public final class SendVipReviewInfo {

    /**
     * Status codes for the status field: 1 under review, 2 passed, 3 denied. A null status matches
     * none of them.
     */
    public static final int STATUS_DENY = 3;
    public static final int STATUS_PASS = 2;
    public static final int STATUS_REVIEWING = 1;
    @SerializedName("image")
    private String image;
    @SerializedName("status")
    private Integer status;
    @SerializedName("remark")
    private String remark;
    public static final Companion Companion = new Companion(null);

    public SendVipReviewInfo() {
        // Mask 7 is binary 111, which sets all three bits, so image, status and remark all start
        // null.
        this(null, null, null, 7, null);
    }

    public /* synthetic */ SendVipReviewInfo(String str, Integer num, String str2, int i, DefaultConstructorMarker defaultMarker) {
        // Bit 1 nulls image, bit 2 nulls status and bit 4 nulls remark; for example, mask 5 nulls
        // image and remark but keeps the given status.
        this((i & 1) != 0 ? null : str, (i & 2) != 0 ? null : num, (i & 4) != 0 ? null : str2);
    }

    public final String getImage() {
        return this.image;
    }

    public final String getRemark() {
        return this.remark;
    }

    public final Integer getStatus() {
        return this.status;
    }

    public final void setImage(String str) {
        this.image = str;
    }

    public final void setRemark(String str) {
        this.remark = str;
    }

    public final void setStatus(Integer num) {
        this.status = num;
    }



    public SendVipReviewInfo(String str, Integer num, String str2) {
        this.image = str;
        this.status = num;
        this.remark = str2;
    }
    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }

        private Companion() {
        }
    }

}
