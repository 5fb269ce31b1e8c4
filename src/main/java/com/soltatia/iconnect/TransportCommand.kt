/*
 * Packs connect, stop and status requests into the Intents that start a transport service, and
 * unpacks them on the service side. The companion's connect, stop and query put the action, the
 * caller's ResultReceiver and any action-specific extra into an Intent and start the service. from
 * rebuilds a command from the received Intent, and the service reads config and evenWhenIdle from
 * it and answers through reply.
 */
package com.soltatia.iconnect

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.ResultReceiver

/** A connect, stop or status request to a transport service, carried by the Intent that starts it. */
internal class TransportCommand private constructor(val action: String, private val intent: Intent) {
    /**
     * The untyped getParcelableExtra is deprecated on newer API levels, which the suppression
     * silences.
     */
    @Suppress("DEPRECATION")
    private val receiver: ResultReceiver? = intent.getParcelableExtra(EXTRA_RECEIVER)

    val evenWhenIdle: Boolean get() = intent.getBooleanExtra(EXTRA_EVEN_WHEN_IDLE, false)

    /** Null when the stored configuration is missing or does not validate. */
    fun <T> config(parse: (String) -> T?): T? =
        runCatching { parse(intent.getStringExtra(EXTRA_CONFIG).orEmpty()) }.getOrNull()

    /**
     * Only the result code is sent, always with a null Bundle; without a receiver, as stop allows,
     * nothing is sent.
     */
    fun reply(code: Int) {
        receiver?.send(code, null)
    }

    companion object {
        const val CONNECT = "com.soltatia.iconnect.action.CONNECT"
        const val STOP = "com.soltatia.iconnect.action.STOP"
        const val QUERY = "com.soltatia.iconnect.action.QUERY"
        private const val EXTRA_CONFIG = "config"
        private const val EXTRA_RECEIVER = "receiver"
        private const val EXTRA_EVEN_WHEN_IDLE = "evenWhenIdle"

        /**
         * A null Intent or one without an action gives null, and the service then ignores the
         * start.
         */
        fun from(intent: Intent?): TransportCommand? = intent?.action?.let { TransportCommand(it, intent) }

        fun connect(context: Context, service: Class<out Service>, config: String, receiver: ResultReceiver) =
            send(context, service, CONNECT, receiver) { putExtra(EXTRA_CONFIG, config) }

        fun stop(context: Context, service: Class<out Service>, receiver: ResultReceiver?) =
            send(context, service, STOP, receiver) {}

        fun query(context: Context, service: Class<out Service>, receiver: ResultReceiver, evenWhenIdle: Boolean) =
            send(context, service, QUERY, receiver) { putExtra(EXTRA_EVEN_WHEN_IDLE, evenWhenIdle) }

        private fun send(
            context: Context,
            service: Class<out Service>,
            action: String,
            receiver: ResultReceiver?,
            extras: Intent.() -> Unit,
        ) {
            // The receiver extra is always put, even when null; extras runs last, on the same
            // Intent.
            context.startService(Intent(context, service).setAction(action).putExtra(EXTRA_RECEIVER, receiver).apply(extras))
        }
    }
}
