/*
 * Runs one action on a named daemon thread and lets another thread cancel it and wait, within a
 * time limit, for it to end. A latch counted down in finally marks completion whether the action
 * returns or throws.
 */
package com.soltatia.iconnect

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class OwnedWorker(name: String, action: () -> Unit) {
    private val cancelled = AtomicBoolean()
    private val finished = CountDownLatch(1)
    private val thread = Thread(
        {
            try {
                // A cancel that lands before the thread runs skips the action entirely.
                if (!cancelled.get()) action()
            } finally {
                finished.countDown()
            }
        },
        name,
    ).apply { isDaemon = true }

    fun start() {
        thread.start()
    }

    fun cancel() {
        cancelled.set(true)
        thread.interrupt()
    }

    val isFinished: Boolean
        get() = finished.count == 0L

    fun awaitStop(timeoutMillis: Long, requestStop: () -> Unit = {}) {
        require(timeoutMillis >= 0L)
        check(Thread.currentThread() !== thread) { "Worker cannot join itself" }
        cancel()
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (!isFinished) {
            // Called on every pass, so the caller can keep closing whatever the action blocks on
            // when an interrupt alone does not wake it.
            requestStop()
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L && !isFinished) error("Worker completion unconfirmed")
            if (remaining > 0L) {
                finished.await(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(20L)), TimeUnit.NANOSECONDS)
            }
        }
    }
}
