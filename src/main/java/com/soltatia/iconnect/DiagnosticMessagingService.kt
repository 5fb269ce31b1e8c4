/*
 * Turns push events and app triggers into unique DiagnosticWorker jobs whose requestId is either a
 * 32-hex task ID or an action word: register, discover or upload. Each new push token is saved in
 * EncryptedStore before a register job is queued. discover and register return early while no
 * diagnostics token is stored.
 */
package com.soltatia.iconnect

import android.content.Context
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DiagnosticMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        EncryptedStore(this).put("diagnostic_push_token", token)
        enqueue(this, "register")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "diagnostic-health") return
        val requestId = message.data["requestId"]
            .takeIf { value -> value != null && value.matches(Regex("[a-f0-9]{32}")) }
            ?: return
        enqueue(this, requestId)
    }

    companion object {
        /**
         * Starts at minus one minute so the first discover passes the throttle even right after
         * boot, when elapsedRealtime is near zero.
         */
        private var lastDiscovery = -60_000L

        /**
         * Synchronized on the companion so two callers cannot both pass the check before
         * lastDiscovery is updated.
         */
        @Synchronized internal fun discover(context: Context) {
            val now = SystemClock.elapsedRealtime()
            // At most one discovery per minute.
            if (now - lastDiscovery < 60_000L ||
                TunnelConfigStore(context).loadDiagnosticsToken().isBlank()
            ) return
            lastDiscovery = now
            enqueue(context, "discover")
        }

        internal fun uploadQueued(context: Context) = enqueue(context, "upload")

        internal fun register(context: Context) {
            // initializeApp returns null when no Firebase configuration can be loaded, and in that
            // case no token is requested.
            if (TunnelConfigStore(context).loadDiagnosticsToken().isBlank() ||
                FirebaseApp.initializeApp(context) == null
            ) return
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                EncryptedStore(context).put("diagnostic_push_token", token)
                enqueue(context, "register")
            }
        }

        internal fun enqueue(context: Context, id: String) {
            val request = OneTimeWorkRequest.Builder(DiagnosticWorker::class.java)
                .setInputData(Data.Builder().putString("requestId", id).build())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .addTag("iconnect-diagnostic")
                .build()
            // KEEP drops a new request while same-named work is unfinished, so repeated pushes for
            // one ID queue a single job.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "diagnostic-$id",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
