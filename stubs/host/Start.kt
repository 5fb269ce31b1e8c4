// Starts the app under Robolectric, its host here, with the server stand-ins running on loopback,
// and lets a user work it by typed commands; after each, once the app's work has settled, it
// prints what the screen shows. Run by ./start (see README).
package stubs.host

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.soltatia.iconnect.AndroidConnectionRuntime
import com.soltatia.iconnect.DiagnosticMessagingService
import com.soltatia.iconnect.MainActivity
import com.soltatia.iconnect.R
import java.io.File
import java.time.Clock
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.servers.StandInServers

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    private var app: ActivityController<MainActivity>? = null
    private var idleMarker: Future<*>? = null

    @Test
    fun run() {
        StandInServers.start()
        AndroidHost.install()
        val input = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { input.put(it.trim()) }
            input.put("quit")
        }.apply { isDaemon = true; start() }
        println("Commands: press, show, approve, relaunch, finish, push [requestId], quit")
        launch()
        while (true) {
            val line = input.poll(20, TimeUnit.MILLISECONDS)
            if (line == null) {
                AndroidHost.pump()
                continue
            }
            val words = line.split(Regex("\\s+"))
            val activity = app?.get()
            when (words[0]) {
                "press" -> activity?.findViewById<Button>(R.id.actionButton)?.performClick()
                "show", "" -> Unit
                "approve" -> {
                    val shown = activity?.findViewById<TextView>(R.id.statusText)?.text.toString()
                    val code = StandInServers.provisioning.pendingCodes().firstOrNull { it in shown }
                    println(if (code != null && StandInServers.provisioning.approve(code)) "approved $code" else "no code shown")
                }
                "relaunch" -> {
                    app?.pause()?.stop()?.destroy()
                    launch()
                }
                "finish" -> activity?.let {
                    it.finish()
                    app?.pause()?.stop()?.destroy()
                    app = null
                }
                "push" -> push(words.getOrNull(1))
                "quit" -> break
                else -> println("unknown command: ${words[0]}")
            }
            settle()
            println(screen())
        }
        app?.pause()?.stop()?.destroy()
        AndroidHost.reset()
        StandInServers.stop()
    }

    private fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        println(screen())
    }

    /** Delivers a diagnostic-health push as Firebase would, for a new task or the given one. */
    private fun push(given: String?) {
        val requestId = given ?: StandInServers.diagnostics.addTask(File("stubs/servers/diagnostic-task.json").readText())
        val service = Robolectric.buildService(DiagnosticMessagingService::class.java).create()
        // Firebase calls onMessageReceived on a background thread; here it runs on the calling
        // thread, which Robolectric treats as the main thread.
        service.get().onMessageReceived(
            RemoteMessage.Builder("iconnect@fcm.googleapis.com")
                .addData("type", "diagnostic-health").addData("requestId", requestId).build()
        )
        service.destroy()
        println("pushed $requestId")
        settle()
        val report = StandInServers.diagnostics.reports().map(::JSONObject).lastOrNull { it.optString("requestId") == requestId }
        println(report?.getString("clientLog")?.lines()?.filter { "target-" in it }?.joinToString("\n  ", "report received:\n  ")
            ?: "no report received for $requestId")
    }

    private fun screen(): String {
        val activity = app?.get() ?: return "(the app is finished; relaunch starts it again)"
        val status = activity.findViewById<TextView>(R.id.statusText)
        val button = activity.findViewById<Button>(R.id.actionButton)
        val update = activity.findViewById<Button>(R.id.updateButton)
        val dialog: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        return buildString {
            append("status: ${status.text} (#%06X)".format(status.currentTextColor and 0xFFFFFF))
            append(" | button: ${button.text} (${if (button.isEnabled) "enabled" else "disabled"})")
            append(" | update button: ${if (update.visibility == View.VISIBLE) "shown" else "hidden"}")
            dialog?.let {
                append(" | dialog: ${shadowOf(it).title} [${it.getButton(DialogInterface.BUTTON_POSITIVE).text}]")
                append(" [${it.getButton(DialogInterface.BUTTON_NEGATIVE).text}]")
            }
        }
    }

    /** Pumps until the screen has not changed for 1.5 s while nothing of the app's work is under way. */
    private fun settle() {
        val clock = Clock.systemUTC()
        var last = screen()
        idleMarker = null
        var stableSince = clock.millis()
        runCatching { AndroidHost.pumpUntil(180_000L) {
            val now = screen()
            if (now != last) idleMarker = null
            if (now != last || !quiet()) stableSince = clock.millis()
            last = now
            clock.millis() - stableSince > 1_500L
        } }
    }

    private fun quiet(): Boolean {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        if (!looper.isIdle || looper.nextScheduledTaskTime.toMillis().let { it in 1..android.os.SystemClock.uptimeMillis() + 2_000 }) {
            return false
        }
        val work = WorkManager.getInstance(AndroidHost.application).getWorkInfosByTag("iconnect-diagnostic").get()
        if (work.any { it.state == WorkInfo.State.RUNNING || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0) }) {
            return false
        }
        // Waiting for an operator's approval counts as settled; other work on the app's worker does not.
        if (StandInServers.provisioning.pendingCodes().isNotEmpty()) return true
        return (idleMarker ?: AndroidConnectionRuntime.worker.submit {}.also { idleMarker = it }).isDone
    }
}
