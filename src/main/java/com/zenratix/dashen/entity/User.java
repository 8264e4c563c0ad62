/*
 * Holds a user's profile: uid, token, nickname, masked phone, avatar URL and two ISO-style UTC
 * timestamps. getCreateTime and getVipExpireTime parse those strings to epoch milliseconds on
 * every call, building a fresh UTC formatter each time and caching nothing. The setters for
 * createdAt, nickname, token and uid reject null, and those fields start non-null, so they stay
 * non-null through this class.
 */
package com.zenratix.dashen.entity;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 用户信息
 */
public final class User {

    /**
     * Starts at the Unix epoch, so getCreateTime on a fresh object returns 0.
     */
    private String createdAt = "1970-01-01T00:00:00.000Z";
    private String maskPhone;
    private String nickname = "";
    private String profilePicUrl;
    private String token = "";
    private String uid = "";
    /**
     * The only timestamp field without an initializer; its setter accepts null.
     */
    private String vipExpiresAt;

    public final long getCreateTime() {
        try {
            String str = this.createdAt;
            // Each call builds its own formatter, so none is shared between threads, which matters
            // because SimpleDateFormat is not thread-safe. The quoted Z is a literal, so the zone
            // comes only from setTimeZone(UTC).
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parse = simpleDateFormat.parse(str);
            Long valueOf = parse != null ? Long.valueOf(parse.getTime()) : null;
            if (valueOf != null) {
                return valueOf.longValue();
            }
            return 0;
        } catch (Throwable e) {
            // Unparseable input surfaces as the original ParseException, unchecked, instead of a 0
            // result.
            throw sneakyThrow(e);
        }
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getMaskPhone() {
        return this.maskPhone;
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final String getProfilePicUrl() {
        return this.profilePicUrl;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getUid() {
        return this.uid;
    }

    public final long getVipExpireTime() {
        try {
            // A null vipExpiresAt skips parsing and yields 0, so 0 stands both for no stored
            // expiry and for the epoch itself.
            String str = this.vipExpiresAt;
            Long l = null;
            if (str != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parse = simpleDateFormat.parse(str);
                if (parse != null) {
                    l = Long.valueOf(parse.getTime());
                }
            }
            if (l != null) {
                return l.longValue();
            }
            return 0;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final String getVipExpiresAt() {
        return this.vipExpiresAt;
    }

    public final void setCreatedAt(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.createdAt = str;
    }

    public final void setMaskPhone(String str) {
        this.maskPhone = str;
    }

    public final void setNickname(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.nickname = str;
    }

    public final void setProfilePicUrl(String str) {
        this.profilePicUrl = str;
    }

    public final void setToken(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.token = str;
    }

    public final void setUid(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.uid = str;
    }

    public final void setVipExpiresAt(String str) {
        this.vipExpiresAt = str;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Always throws; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
