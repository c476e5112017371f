/*
 * Models one message queued for forwarding as an immutable data class, with companion constants
 * for its status, priority, type and channel codes. Computed properties derive expiry, retry
 * budget, backoff time, age, display labels and a short summary from the fields. State changes
 * never mutate an instance: updateStatus and createRetryInstance return altered copies. Properties
 * that read the clock give a new answer on each access.
 */
package com.evdelin.data.entities

import java.util.UUID
import kotlin.math.pow

/**
 * Defaults are evaluated in parameter order, so sourceType falls back to type and timestamp to
 * createdAt. createdAt and updatedAt read the clock separately and may differ by a millisecond.
 */
data class ForwardMessage(
    val id: String = UUID.randomUUID().toString(),

    // 消息基本信息
    val type: String, // "SMS", "CALL", "NOTIFICATION", "LOCATION", "SYSTEM", "EMAIL", "CUSTOM"

    val sourceType: String = type,

    val sourceApp: String? = null, // 来源应用

    val title: String? = null, // 消息标题

    val content: String, // 消息内容

    val sender: String? = null, // 发送者

    val receiver: String? = null, // 接收者

    // 转发相关
    val priority: Int = PRIORITY_NORMAL, // 优先级：1-低，2-普通，3-高，4-紧急

    val status: String = STATUS_PENDING, // "PENDING", "PROCESSING", "SENT", "FAILED", "CANCELLED", "EXPIRED", "RETRY"

    val forwardChannel: String? = null, // 转发渠道

    val targetChannels: List<String> = emptyList(), // 目标通道列表

    val forwardTarget: String? = null, // 转发目标

    // 重试机制
    val retryCount: Int = 0, // 重试次数

    val maxRetries: Int = 3, // 最大重试次数

    val errorMessage: String? = null, // 错误信息

    // 时间戳
    val createdAt: Long = System.currentTimeMillis(), // 创建时间

    val timestamp: Long = createdAt, // 时间戳

    val updatedAt: Long = System.currentTimeMillis(), // 更新时间

    val scheduledAt: Long? = null, // 计划发送时间

    val sentAt: Long? = null, // 实际发送时间

    // 元数据和扩展字段
    val extraData: String? = null, // 额外数据

    val additionalData: Map<String, Any> = emptyMap(),

    // 设备和状态信息
    val deviceId: String? = null, // 设备ID

    val isEncrypted: Boolean = false, // 是否加密

    val messageHash: String? = null, // 消息哈希值

    // 业务相关
    val ruleId: String? = null, // 触发的规则ID

    val isRead: Boolean = false, // 是否已读

    val tags: String? = null, // 标签

    val location: String? = null, // 地理位置信息

    val attachments: String? = null, // 附件信息

    // 过期时间
    val expiresAt: Long? = null
) {
    // The type, status and priority fields accept any value, not only these constants, so the
    // label getters below need else branches.
    companion object {
        // 状态常量
        const val STATUS_PENDING = "PENDING"
        const val STATUS_PROCESSING = "PROCESSING"
        const val STATUS_SENT = "SENT"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_CANCELLED = "CANCELLED"
        const val STATUS_EXPIRED = "EXPIRED"
        const val STATUS_RETRY = "RETRY"

        // 优先级常量
        const val PRIORITY_LOW = 1
        const val PRIORITY_NORMAL = 2
        const val PRIORITY_HIGH = 3
        const val PRIORITY_URGENT = 4

        // 消息类型常量
        const val TYPE_SMS = "SMS"
        const val TYPE_CALL = "CALL"
        const val TYPE_NOTIFICATION = "NOTIFICATION"
        const val TYPE_LOCATION = "LOCATION"
        const val TYPE_SYSTEM = "SYSTEM"
        const val TYPE_EMAIL = "EMAIL"
        const val TYPE_CUSTOM = "CUSTOM"

        // 渠道常量
        const val CHANNEL_PUSH = "push"
        const val CHANNEL_EMAIL = "email"
        const val CHANNEL_WEBSOCKET = "websocket"
        const val CHANNEL_SMS = "sms"
        const val CHANNEL_WEBHOOK = "webhook"
    }

    // 计算属性
    val isExpired: Boolean
        get() = expiresAt != null && System.currentTimeMillis() > expiresAt

    // Requires FAILED status, an unexpired message and retries left. needsRetry skips the expiry
    // check.
    fun canRetry(): Boolean = status == STATUS_FAILED && !isExpired && retryCount < maxRetries

    // Clamped at zero, so retryCount 5 with maxRetries 3 gives 0 rather than -2.
    val remainingRetries: Int
        get() = maxOf(0, maxRetries - retryCount)

    // The delay doubles per retry: retryCount 0 gives 1000 ms and 3 gives 8000 ms. At 9 it would
    // be 512000 ms, so the cap cuts it to 300000. The result is an absolute time measured from the
    // moment of access.
    val nextRetryTime: Long
        get() {
            // 指数退避策略：1s, 2s, 4s...
            val delay = (2.0.pow(retryCount) * 1000L).toLong()
            return System.currentTimeMillis() + minOf(delay, 300000L) // 最大5分钟
        }

    // Negative if createdAt lies in the future.
    val age: Long
        get() = System.currentTimeMillis() - createdAt

    // 是否在指定分钟数内创建（默认5分钟）
    fun isRecent(minutes: Int = 5): Boolean = age < minutes * 60 * 1000L

    // Priorities outside 1–4 map to the unknown label.
    val priorityText: String
        get() = when (priority) {
            PRIORITY_LOW -> "低"
            PRIORITY_NORMAL -> "普通"
            PRIORITY_HIGH -> "高"
            PRIORITY_URGENT -> "紧急"
            else -> "未知"
        }

    // An unrecognised status is shown as its raw string.
    val statusText: String
        get() = when (status) {
            STATUS_PENDING -> "等待中"
            STATUS_PROCESSING -> "处理中"
            STATUS_SENT -> "已发送"
            STATUS_FAILED -> "失败"
            STATUS_CANCELLED -> "已取消"
            STATUS_EXPIRED -> "已过期"
            STATUS_RETRY -> "重试中"
            else -> status
        }

    val typeText: String
        get() = when (type) {
            TYPE_SMS -> "短信"
            TYPE_CALL -> "通话"
            TYPE_NOTIFICATION -> "通知"
            TYPE_LOCATION -> "位置"
            TYPE_SYSTEM -> "系统"
            TYPE_EMAIL -> "邮件"
            TYPE_CUSTOM -> "自定义"
            else -> type
        }

    val summary: String
        get() {
            // Content of exactly 50 chars gets no ellipsis. With 60 chars, the first 50 are kept
            // and "..." is added.
            val contentPreview = content.take(50) + if (content.length > 50) "..." else ""
            return if (sender != null) {
                "[$sender]$contentPreview"
            } else {
                contentPreview
            }
        }

    // 方法
    fun updateStatus(newStatus: String, errorMessage: String? = null): ForwardMessage {
        // errorMessage is always overwritten, so calling without it clears any earlier error.
        // sentAt is stamped only for SENT and kept otherwise.
        return copy(
            status = newStatus,
            updatedAt = System.currentTimeMillis(),
            errorMessage = errorMessage,
            sentAt = if (newStatus == STATUS_SENT) System.currentTimeMillis() else sentAt
        )
    }

    // Gives the copy a fresh id and carries over createdAt, errorMessage and sentAt. It does not
    // check canRetry first.
    fun createRetryInstance(): ForwardMessage {
        return copy(
            id = UUID.randomUUID().toString(),
            status = STATUS_PENDING,
            retryCount = retryCount + 1,
            updatedAt = System.currentTimeMillis()
        )
    }

    // True for HIGH, URGENT or any larger number.
    fun isHighPriority(): Boolean = priority >= PRIORITY_HIGH
    fun isUrgent(): Boolean = priority == PRIORITY_URGENT
    // Unlike canRetry, an expired message still counts as needing a retry.
    fun needsRetry(): Boolean = status == STATUS_FAILED && retryCount < maxRetries
}
