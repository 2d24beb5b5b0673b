package com.bravovo.cloud

/** 客户端会话。 */
data class AppSession(val accessToken: String, val user: AppUser)
