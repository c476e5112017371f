/*
 * Unit tests pin down the expected behaviour of ForwardMessage: defaults at creation, retry
 * eligibility, retry scheduling and copies, status changes, display text, and age and priority
 * checks. Each test starts from a pending SMS made by the message helper and uses copy to change
 * only the fields under test. Values that depend on the clock are checked with assertWithin
 * against clock readings taken around the call, not by equality.
 */
package com.evdelin.data.entities

import com.evdelin.data.entities.ForwardMessage.Companion.PRIORITY_HIGH
import com.evdelin.data.entities.ForwardMessage.Companion.PRIORITY_NORMAL
import com.evdelin.data.entities.ForwardMessage.Companion.PRIORITY_URGENT
import com.evdelin.data.entities.ForwardMessage.Companion.STATUS_FAILED
import com.evdelin.data.entities.ForwardMessage.Companion.STATUS_PENDING
import com.evdelin.data.entities.ForwardMessage.Companion.STATUS_SENT
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ForwardMessageTest {
    private fun message(content: String = "hello", sender: String? = null) =
        ForwardMessage(type = ForwardMessage.TYPE_SMS, content = content, sender = sender)

    /**
     * A null value fails, and so does any value outside the closed range from before to after.
     */
    private fun assertWithin(before: Long, after: Long, actual: Long?) =
        assertTrue(actual != null && actual in before..after, "$actual not in $before..$after")

    @Test
    fun `create a message`() {
        val before = System.currentTimeMillis()
        val m = message()
        val after = System.currentTimeMillis()
        // Two messages built from the same arguments must still get different ids.
        assertNotEquals(m.id, message().id)
        assertEquals(ForwardMessage.TYPE_SMS, m.sourceType)
        assertWithin(before, after, m.createdAt)
        // Without an explicit timestamp, it equals createdAt; the message below shows that
        // explicit sourceType and timestamp values are kept.
        assertEquals(m.createdAt, m.timestamp)
        // Expected defaults: pending status, normal priority, at most 3 retries, none used yet.
        assertEquals(listOf(STATUS_PENDING, PRIORITY_NORMAL, 3, 0), listOf(m.status, m.priority, m.maxRetries, m.retryCount))

        val given = ForwardMessage(type = "SMS", sourceType = "CALL", content = "x", createdAt = 5, timestamp = 7)
        assertEquals("CALL", given.sourceType)
        assertEquals(7, given.timestamp)
    }

    @Test
    fun `decide on a retry`() {
        val failed = message().updateStatus(STATUS_FAILED, "timeout")
        assertTrue(failed.canRetry())
        assertFalse(failed.isExpired)

        // An expiry one second in the past blocks canRetry, yet needsRetry still reports true for
        // the failed message.
        val expired = failed.copy(expiresAt = System.currentTimeMillis() - 1000)
        assertTrue(expired.isExpired)
        assertFalse(expired.canRetry())
        assertTrue(expired.needsRetry())

        assertFalse(message().canRetry())
        assertFalse(message().needsRetry())
        // A retry count equal to maxRetries (3) stops both checks.
        val usedUp = failed.copy(retryCount = 3)
        assertFalse(usedUp.canRetry())
        assertFalse(usedUp.needsRetry())
        // Remaining retries never go below zero: 5 used of 3 gives 0, while 1 used gives 3 - 1 =
        // 2.
        assertEquals(0, failed.copy(retryCount = 5).remainingRetries)
        assertEquals(2, failed.copy(retryCount = 1).remainingRetries)
    }

    @Test
    fun `schedule the next retry`() {
        // Each pair is a retry count and the delay in milliseconds expected after the current
        // time, for example 3 retries giving 8000 ms.
        for ((retryCount, delay) in listOf(3 to 8000L, 9 to 300_000L)) {
            val m = message().copy(retryCount = retryCount)
            val before = System.currentTimeMillis()
            val next = m.nextRetryTime
            // The next retry time is read from the clock, so it must fall between the two clock
            // readings, each shifted by the delay.
            assertWithin(before + delay, System.currentTimeMillis() + delay, next)
        }
    }

    @Test
    fun `make the retry copy`() {
        // A future expiry is set so the retry copy can be checked to carry it over.
        var m = message().copy(expiresAt = System.currentTimeMillis() + 60_000).updateStatus(STATUS_FAILED, "timeout")
        val retry = m.createRetryInstance()
        assertNotEquals(m.id, retry.id)
        assertEquals(STATUS_PENDING, retry.status)
        assertEquals(1, retry.retryCount)
        // The retry copy keeps the original creation time, expiry and last error message.
        assertEquals(listOf(m.createdAt, m.expiresAt, "timeout"), listOf(retry.createdAt, retry.expiresAt, retry.errorMessage))

        // Each pass adds one to retryCount, so after 3 passes the count reaches maxRetries and
        // retrying stops.
        repeat(m.maxRetries) {
            assertTrue(m.canRetry())
            m = m.createRetryInstance().updateStatus(STATUS_FAILED, "again")
        }
        assertFalse(m.canRetry())
    }

    @Test
    fun `change status`() {
        val before = System.currentTimeMillis()
        val failed = message().updateStatus(STATUS_FAILED, "timeout")
        val sent = failed.updateStatus(STATUS_SENT)
        val after = System.currentTimeMillis()
        assertEquals(STATUS_FAILED, failed.status)
        assertEquals("timeout", failed.errorMessage)
        assertNull(failed.sentAt)
        assertWithin(before, after, failed.updatedAt)

        assertNull(sent.errorMessage)
        assertWithin(before, after, sent.sentAt)
        // A later failure leaves the earlier sentAt in place.
        assertEquals(sent.sentAt, sent.updateStatus(STATUS_FAILED, "bounced").sentAt)
    }

    @Test
    fun `show a message to a person`() {
        assertEquals("紧急", message().copy(priority = PRIORITY_URGENT).priorityText)
        // An unknown priority gets a fallback label, while an unknown status or type is shown as
        // its raw value.
        assertEquals("未知", message().copy(priority = 9).priorityText)
        assertEquals("已发送", message().copy(status = STATUS_SENT).statusText)
        assertEquals("ODD", message().copy(status = "ODD").statusText)
        assertEquals("短信", message().typeText)
        assertEquals("FAX", message().copy(type = "FAX").typeText)

        val fifty = "a".repeat(50)
        assertEquals(fifty, message(fifty).summary)
        // Content of 53 characters is cut to its first 50, followed by "..."; content of exactly
        // 50 characters is left whole.
        assertEquals("$fifty...", message(fifty + "bcd").summary)
        assertEquals("[Ann]hi", message("hi", sender = "Ann").summary)
    }

    @Test
    fun `judge age and urgency`() {
        val tenMinutesAgo = System.currentTimeMillis() - 10 * 60_000
        val old = message().copy(createdAt = tenMinutesAgo)
        val before = System.currentTimeMillis()
        val age = old.age
        assertWithin(before - tenMinutesAgo, System.currentTimeMillis() - tenMinutesAgo, age)
        // A message ten minutes old fails the default recency check but passes with an argument of
        // 15.
        assertFalse(old.isRecent())
        assertTrue(old.isRecent(15))
        assertTrue(message().isRecent())

        assertFalse(message().isHighPriority())
        // HIGH and URGENT both count as high priority, but only URGENT counts as urgent.
        assertTrue(message().copy(priority = PRIORITY_HIGH).isHighPriority())
        assertFalse(message().copy(priority = PRIORITY_HIGH).isUrgent())
        val urgent = message().copy(priority = PRIORITY_URGENT)
        assertTrue(urgent.isHighPriority() && urgent.isUrgent())
    }
}
