/*
 * Read-only comment entry holding an avatar, text content and a nickname; this class has no
 * setters and no constructor logic.
 */
package com.zenratix.dashen.entity;

/**
 * 用户评论
 */
public final class UserComment {
    private String avatar;
    private String content;
    private String nickname;

    public final String getAvatar() {
        return this.avatar;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getNickname() {
        return this.nickname;
    }
}
