/*
 * Walks one SMS through a failed send, a retry copy and a final successful send, and prints an
 * urgent notification's summary along the way. Each status change returns a new message, so
 * earlier values stay readable.
 */
package com.evdelin.example

import com.evdelin.data.entities.ForwardMessage

fun main() {
    val sms = ForwardMessage(type = ForwardMessage.TYPE_SMS, content = "验证码 123456", sender = "10086")
    val alert = ForwardMessage(
        type = ForwardMessage.TYPE_NOTIFICATION,
        content = "Server disk usage has passed 90% on all three nodes of the storage cluster",
        priority = ForwardMessage.PRIORITY_URGENT
    )
    println("${alert.typeText} ${alert.priorityText}: ${alert.summary}")

    val failed = sms.updateStatus(ForwardMessage.STATUS_FAILED, "timeout")
    println("${failed.summary} -> ${failed.statusText} (${failed.errorMessage}), canRetry=${failed.canRetry()}")
    // Subtracting the current time turns the absolute retry timestamp into a wait in milliseconds.
    println("next retry in ${failed.nextRetryTime - System.currentTimeMillis()} ms")

    val retry = failed.createRetryInstance()
    println("retry #${retry.retryCount}: ${retry.statusText}, remaining ${retry.remainingRetries}")

    val sent = retry.updateStatus(ForwardMessage.STATUS_SENT)
    println("${sent.statusText} at ${sent.sentAt}, canRetry=${sent.canRetry()}")
}
