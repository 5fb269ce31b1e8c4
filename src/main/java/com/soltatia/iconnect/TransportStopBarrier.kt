/*
 * Blocks a caller until every source in a fixed set reports being stopped, within one deadline set
 * at construction. respond, called from other threads, records each required source's first reply;
 * awaitStopped then waits on the latch and demands that every reply is true.
 */
package com.soltatia.iconnect

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until every previous transport confirms cleanup or the total deadline expires. */
internal class TransportStopBarrier(
    private val required: Set<String>,
    timeoutMs: Long,
) {
    private val deadline: Long = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    private val latch = CountDownLatch(required.size)
    private val replies = mutableMapOf<String, Boolean>()

    init { require(required.isNotEmpty() && timeoutMs > 0) }

    @Synchronized
    fun respond(
        source: String,
        stopped: Boolean,
    ) {
        // Unknown or repeated sources are ignored, so each required source counts down once.
        if (source !in required || source in replies) return
        replies[source] = stopped
        latch.countDown()
    }

    fun awaitStopped() {
        // With 5000 ms and a call made 2 s after construction, this waits at most 3 s.
        val remaining = deadline - System.nanoTime()
        check(remaining > 0 && latch.await(remaining, TimeUnit.NANOSECONDS)) {
            "Предыдущий вариант VPN не остановился вовремя (${unconfirmedSources()})"
        }
        synchronized(this) {
            // A false reply still counts the latch down, so it is caught here rather than by the
            // wait.
            check(required.all { replies[it] == true }) {
                "Не удалось подтвердить отключение VPN (${unconfirmedSources()})"
            }
        }
    }

    @Synchronized
    private fun unconfirmedSources(): String =
        required.filter { replies[it] != true }.sorted().joinToString(", ")
}
