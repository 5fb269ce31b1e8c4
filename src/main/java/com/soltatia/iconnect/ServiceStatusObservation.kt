/*
 * Turns service status events into actions for one observation and returns IGNORE once an error, a
 * stop, close or expiry has ended it. A stop counts as STOPPED only if a CONNECTING or CONNECTED
 * event came first, otherwise as ABSENT.
 */
package com.soltatia.iconnect

internal class ServiceStatusObservation {
    enum class Event {
        CONNECTING,
        CONNECTED,
        STOPPED,
        ERROR,
    }

    enum class Action {
        CONNECTING,
        CONNECTED,
        ABSENT,
        STOPPED,
        RECOVER,
        IGNORE,
    }

    private var following = false
    private var hasConnected = false
    private var closed = false

    @Synchronized
    fun receive(event: Event): Action {
        if (closed) return Action.IGNORE
        return when (event) {
            Event.CONNECTING -> {
                following = true
                Action.CONNECTING
            }
            Event.CONNECTED -> {
                following = true
                hasConnected = true
                Action.CONNECTED
            }
            Event.ERROR -> {
                closed = true
                Action.RECOVER
            }
            Event.STOPPED -> {
                closed = true
                if (following) Action.STOPPED else Action.ABSENT
            }
        }
    }

    @Synchronized
    fun close() {
        closed = true
    }

    @Synchronized
    fun expire(): Action =
        if (closed || hasConnected) Action.IGNORE else {
            closed = true
            Action.RECOVER
        }
}
