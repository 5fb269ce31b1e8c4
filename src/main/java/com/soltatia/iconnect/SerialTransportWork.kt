/*
 * Keeps only the most recently submitted job current. Each replace bumps a generation counter,
 * cancels the previous Future and gives the new job a Ticket bound to that generation. Jobs poll
 * their ticket to stop once superseded or closed. They publish results under the same monitor that
 * replace and close take, so a stale job cannot publish after its successor has been accepted.
 */
package com.soltatia.iconnect

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

internal class SerialTransportWork(
    private val executor: ExecutorService,
) {
    // A ticket stays valid only while no newer work has been submitted and the work is open.
    inner class Ticket internal constructor(private val value: Long) {
        fun isCurrent(): Boolean = synchronized(this@SerialTransportWork) {
            !closed && generation == value
        }

        fun check() {
            if (!isCurrent() || Thread.currentThread().isInterrupted) {
                throw InterruptedException("Подключение отменено")
            }
        }

        /**
         * Holds the outer lock while running action, so replace and close cannot move the
         * generation between the check and the action; returns false without running it when stale
         * or interrupted.
         */
        fun publish(action: () -> Unit): Boolean = synchronized(this@SerialTransportWork) {
            if (!isCurrent() || Thread.currentThread().isInterrupted) return false
            action()
            true
        }
    }

    private var closed = false
    private var generation = 0L
    private var pending: Future<*>? = null

    /**
     * Serializes action with replace and close by sharing their monitor.
     */
    @Synchronized
    fun <T> dispatch(action: () -> T): T = action()

    @Synchronized
    fun replace(
        onAccepted: () -> Unit = {},
        action: (Ticket) -> Unit,
    ): Ticket? {
        if (closed) return null
        // Bumping the generation before cancelling makes the old ticket stale even if its job
        // ignores interruption.
        generation += 1
        pending?.cancel(true)
        onAccepted()
        val ticket = Ticket(generation)
        pending = executor.submit {
            // The job may start only after a later replace, so it rechecks its ticket and does
            // nothing when stale.
            if (ticket.isCurrent()) action(ticket)
        }
        return ticket
    }

    /**
     * The monitor is reentrant, so checking expected and calling replace happen as one atomic
     * step.
     */
    @Synchronized
    fun replaceIfCurrent(
        expected: Ticket,
        action: (Ticket) -> Unit,
    ): Ticket? = if (expected.isCurrent()) replace(action = action) else null

    @Synchronized
    fun close(cleanup: () -> Unit) {
        // A second close is a no-op and does not schedule cleanup again.
        if (closed) return
        closed = true
        generation += 1
        pending?.cancel(true)
        executor.execute(cleanup)
    }
}
