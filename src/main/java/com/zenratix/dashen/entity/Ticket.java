/*
 * Holds a coupon record with benefits, a gift code, a scope, an int status and an ISO-style UTC
 * expiry string. getExpireTime parses expiresAt once and formats it as year/month/day through a
 * pooled formatter. It caches that text in expireTime, and later calls return the cached text
 * directly.
 */
package com.zenratix.dashen.entity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import dssy.FormatterPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 券
 */
public final class Ticket {
    public static final Companion Companion = new Companion(null);
    private String benefits;
    private String expireTime;
    /**
     * Starts at the Unix epoch in the same pattern getExpireTime parses, so parsing succeeds for a
     * fresh ticket.
     */
    private String expiresAt = "1970-01-01T00:00:00.000Z";
    private String giftCode;
    private String scope;
    /**
     * Defaults to 0, which equals STATUS_AVAILABLE, so a ticket whose status was never set reads
     * as available.
     */
    private int status;
    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_USED = 1;
    public static final int STATUS_EXPIRED = 2;

    public final String getBenefits() {
        return this.benefits;
    }

    public final String getExpireTime() {
        try {
            // The value is cached once. A later setExpiresAt does not clear expireTime, so the
            // earlier formatted text keeps being returned.
            if (this.expireTime == null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // shared formatter, switched to the display pattern
                SimpleDateFormat simpleDateFormat2 = (SimpleDateFormat) FormatterPool.DEFAULT.get();
                // applyPattern changes only the pattern, so the output still uses the pooled
                // formatter's own time zone, not the UTC set on the parser.
                simpleDateFormat2.applyPattern("yyyy/MM/dd");
                Date parse = simpleDateFormat.parse(this.expiresAt);
                Intrinsics.checkNotNull(parse);
                this.expireTime = simpleDateFormat2.format(parse);
            }
            String str = this.expireTime;
            Intrinsics.checkNotNull(str);
            return str;
        } catch (Throwable e) {
            // A ParseException or a failed null check is rethrown unchecked. expireTime stays
            // null, so the next call tries the conversion again.
            throw sneakyThrow(e);
        }
    }

    public final String getExpiresAt() {
        return this.expiresAt;
    }

    public final String getGiftCode() {
        return this.giftCode;
    }

    public final String getScope() {
        return this.scope;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setBenefits(String str) {
        this.benefits = str;
    }

    public final void setExpiresAt(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.expiresAt = str;
    }

    public final void setGiftCode(String str) {
        this.giftCode = str;
    }

    public final void setScope(String str) {
        this.scope = str;
    }

    public final void setStatus(int i) {
        this.status = i;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(e) so the compiler sees the catch block end; the method
        // itself always throws.
        throw (T) thrown;
    }


    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }

        private Companion() {
        }
    }

}
