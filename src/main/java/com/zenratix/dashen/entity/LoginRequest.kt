package com.zenratix.dashen.entity

import dssy.E40

/**
 * 登录请求实体类
 * @param loginMethod 登录方式
 * @param loginIdentifier 登录标识
 * @param nickname 用户昵称，可选
 * @param avatarUrl 用户头像链接，可选
 */
data class LoginRequest(
    @E40("loginMethod") val loginMethod: String,
    @E40("loginIdentifier") val loginIdentifier: String,
    @E40("nickname") val nickname: String?,
    @E40("profilePicUrl") val avatarUrl: String?
)
