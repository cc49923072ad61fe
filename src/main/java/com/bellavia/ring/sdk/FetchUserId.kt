package com.bellavia.ring.sdk

import com.bellavia.ring.data.network.AuthManager

/** 读取当前登录用户的 user_id */
internal suspend fun RingSDK.fetchUserId(): String? =
	AuthManager.getUserId(context)
