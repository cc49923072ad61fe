package com.bellavia.ring.data

/**
 * 对话消息角色
 */
enum class MessageRole { USER, MODEL }
