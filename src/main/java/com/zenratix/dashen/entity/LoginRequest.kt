package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

/**
 * 登录请求实体类
 * @param loginMethod 登录方式
 * @param loginIdentifier 登录标识
 * @param nickname 用户昵称，可选
 * @param avatarUrl 用户头像链接，可选
 */
data class LoginRequest(
    @SerializedName("loginMethod") val loginMethod: String,
    @SerializedName("loginIdentifier") val loginIdentifier: String,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("profilePicUrl") val avatarUrl: String?
)
