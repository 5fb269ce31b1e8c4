/*
 * Receives status codes from a restored service and turns them into UI state on the activity. Each
 * code becomes an event, the observation turns it into an action, and that action decides whether
 * to show on, connecting or off, report absence, or start recovery. Results for a generation the
 * activity no longer restores only close the observation.
 */
package com.soltatia.iconnect

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

internal class RestoredServiceRecipient(
    private val handler: Handler,
    private val activity: MainActivity,
    private val generation: Int,
    private val observation: ServiceStatusObservation,
    private val transport: MainActivity.Transport,
    private val absent: () -> Unit,
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (!activity.canRestore(generation)) {
            observation.close()
            return
        }
        // The stopped status code depends on the transport.
        val event = when (resultCode) {
            1 -> ServiceStatusObservation.Event.CONNECTING
            2 -> ServiceStatusObservation.Event.CONNECTED
            (if (transport == MainActivity.Transport.XRAY_REALITY) 3 else 4) ->
                ServiceStatusObservation.Event.STOPPED
            else -> ServiceStatusObservation.Event.ERROR
        }
        when (observation.receive(event)) {
            ServiceStatusObservation.Action.CONNECTED -> {
                activity.activeTransport = transport
                activity.render(MainActivity.UiState.ON)
            }
            ServiceStatusObservation.Action.CONNECTING -> {
                activity.activeTransport = transport
                activity.render(MainActivity.UiState.CONNECTING)
            }
            ServiceStatusObservation.Action.ABSENT -> absent()
            ServiceStatusObservation.Action.STOPPED -> {
                // NONE is set before rendering OFF so the activity no longer treats this transport
                // as active.
                activity.activeTransport = MainActivity.Transport.NONE
                activity.render(MainActivity.UiState.OFF)
            }
            ServiceStatusObservation.Action.RECOVER -> activity.recoverRestoredService(
                transport = transport,
                handler = handler,
                generation = generation,
            )
            ServiceStatusObservation.Action.IGNORE -> Unit
        }
    }
}
