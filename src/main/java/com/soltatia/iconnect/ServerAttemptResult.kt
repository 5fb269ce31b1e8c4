/*
 * Coordinates one connection attempt against a fixed deadline. Its states are WAITING, READY,
 * ACTIVE, FAILED and CLOSED. The connecting side calls connected or failed. A waiter blocks in
 * awaitReady on a one-shot latch until one of those calls or close releases it, or the deadline
 * passes. activate then commits the attempt, but only while it is still READY and in time. After
 * activation, failed reports whether an active connection was lost.
 */
package com.soltatia.iconnect

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class ServerAttemptResult(
    timeoutMs: Long,
    private val now: () -> Long = System::nanoTime,
) {
    private enum class State { WAITING, READY, ACTIVE, FAILED, CLOSED }

    private var state = State.WAITING
    /**
     * Converts the timeout to nanoseconds from construction time, e.g. 1500 ms gives now +
     * 1_500_000_000 ns; a non-positive timeout makes the constructor throw.
     */
    private val deadline = now() + TimeUnit.MILLISECONDS.toNanos(timeoutMs).also {
        require(timeoutMs > 0L)
    }
    private val ready = CountDownLatch(1)

    @Synchronized
    fun connected(): Boolean = when (state) {
        State.ACTIVE -> true
        State.WAITING -> {
            // A connection reported at or after the deadline closes the attempt instead of
            // readying it; waiters are woken either way.
            state = if (now() >= deadline) State.CLOSED else State.READY
            ready.countDown()
            false
        }
        else -> false
    }

    @Synchronized
    fun failed(): Boolean {
        // From ACTIVE it returns true, so the caller can tell a lost live connection from an early
        // failure.
        if (state == State.CLOSED || state == State.FAILED) return false
        val wasActive = state == State.ACTIVE
        state = State.FAILED
        ready.countDown()
        return wasActive
    }

    fun awaitReady() {
        try {
            val remaining = deadline - now()
            if (remaining <= 0L ||
                !ready.await(remaining, TimeUnit.NANOSECONDS)
            ) {
                error("Вариант подключения не ответил вовремя")
            }
            synchronized(this) {
                // The latch also opens on failure or close, so the state and deadline must be
                // rechecked under the lock.
                check(state == State.READY && now() < deadline) {
                    "Не удалось подключиться"
                }
            }
        } catch (failure: Throwable) {
            // Any failure, including a timeout, closes the attempt so a late connected call cannot
            // ready it.
            close()
            throw failure
        }
    }

    @Synchronized
    fun activate(commit: () -> Unit): Boolean {
        if (state != State.READY || now() >= deadline) {
            close()
            return false
        }
        state = State.ACTIVE
        try {
            commit()
        } catch (failure: Throwable) {
            // A commit that throws leaves the attempt CLOSED rather than ACTIVE.
            state = State.CLOSED
            throw failure
        }
        return true
    }

    @Synchronized
    fun isActive(): Boolean = state == State.ACTIVE

    @Synchronized
    fun hasFailed(): Boolean = state == State.FAILED

    @Synchronized
    fun close() {
        state = State.CLOSED
        ready.countDown()
    }
}
