/*
 * Gives one probe a single time budget: a watcher thread checks every 20 ms and, once the deadline
 * passes or the creating thread is interrupted, closes every registered resource so I/O blocked on
 * them fails. The owner registers resources with own, frees them early with release, asks
 * remainingMs for per-call timeouts, and closes the deadline to stop the watcher.
 */
package com.soltatia.iconnect

import java.io.Closeable
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/** Enforces a single deadline for one probe attempt; owned resources are closed on expiry or when the owner thread is interrupted. */
class ProbeDeadline(timeoutMs: Int) : Closeable {
    private val owner = Thread.currentThread()
    private val until = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong()).also {
        // The check runs after the addition, so a zero or negative timeout throws from the
        // constructor.
        require(timeoutMs > 0)
    }
    private val resources = linkedSetOf<Closeable>()
    @Volatile private var closed = false
    private val watcher = Thread {
        while (!closed) {
            if (owner.isInterrupted || System.nanoTime() >= until) {
                closeResources()
                break
            }
            try {
                Thread.sleep(20)
            } catch (e: InterruptedException) {
                break
            }
        }
    }.apply {
        name = "iconnect-probe-deadline"
        isDaemon = true
        start()
    }

    fun remainingMs(): Int {
        if (owner.isInterrupted) throw InterruptedException("Проверка отменена")
        val remaining = until - System.nanoTime()
        if (closed || remaining <= 0L) throw SocketTimeoutException("Истекло время проверки VPN")
        // Rounds down but never below 1, so a socket timeout of 0, which means wait forever, is
        // never returned.
        return TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    @Synchronized
    fun <T : Closeable> own(resource: T): T {
        try {
            remainingMs()
        } catch (error: Exception) {
            resource.close()
            throw error
        }
        resources += resource
        return resource
    }

    @Synchronized
    fun release(resource: Closeable) {
        resources -= resource
        resource.close()
    }

    @Synchronized
    private fun closeResources() {
        closed = true
        resources.forEach { runCatching { it.close() } }
        resources.clear()
    }

    override fun close() {
        closeResources()
        watcher.interrupt()
    }
}
