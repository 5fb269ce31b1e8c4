/*
 * Stops a child process in two stages: a normal destroy with a grace period, then the caller's
 * force action with a second wait. It returns as soon as exit is seen and throws if the process is
 * still alive after both waits.
 */
package com.soltatia.iconnect

import java.util.concurrent.TimeUnit

internal object OwnedProcessTermination {
    fun stop(
        process: Process,
        force: (Process) -> Unit,
        gracefulMillis: Long = 1_500L,
        forcedMillis: Long = 1_000L,
    ) {
        require(gracefulMillis >= 0L && forcedMillis >= 0L)
        if (process.exited()) return
        process.destroy()
        if (process.awaitExit(gracefulMillis)) return
        force(process)
        check(process.awaitExit(forcedMillis)) { "Cloak process termination unconfirmed" }
    }

    /**
     * Polls at most every 20 ms, so a 1500 ms wait checks up to about 75 times.
     */
    private fun Process.awaitExit(timeoutMillis: Long): Boolean {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (!exited()) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) return false
            TimeUnit.NANOSECONDS.sleep(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(20L)))
        }
        return true
    }

    private fun Process.exited(): Boolean =
        try {
            exitValue()
            true
        } catch (e: IllegalThreadStateException) {
            false
        }
}
