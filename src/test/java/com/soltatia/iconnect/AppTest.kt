package com.soltatia.iconnect

import android.widget.Button
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.host.AndroidHost
import stubs.servers.StandInServers

/** Runs MainActivity as the host starts it, with the server stand-ins; each test ends with the exit path. */
abstract class AppTest {
    private var controller: ActivityController<MainActivity>? = null
    protected val activity: MainActivity get() = requireNotNull(controller).get()

    @Before
    fun startHost() {
        StandInServers.start()
        AndroidHost.install()
    }

    @After
    fun endHost() {
        // An enrolment still waiting would keep the app's worker busy after the run.
        StandInServers.provisioning.reachable = false
        if (controller != null) finishApp()
        AndroidHost.reset()
        StandInServers.stop()
    }

    protected fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    protected fun relaunch() {
        requireNotNull(controller).pause().stop().destroy()
        launch()
    }

    protected fun resumeAgain() {
        requireNotNull(controller).pause().resume()
    }

    protected fun finishApp() {
        activity.finish()
        requireNotNull(controller).pause().stop().destroy()
        controller = null
        val idle = AndroidConnectionRuntime.worker.submit {}
        AndroidHost.pumpUntil { idle.isDone }
    }

    protected fun status() = activity.findViewById<TextView>(R.id.statusText).text.toString()
    protected fun button(id: Int = R.id.actionButton): Button = activity.findViewById(id)
    protected fun press() = button().performClick()
    protected fun text(id: Int): String = activity.getString(id)

    protected fun waitFor(timeoutMs: Long = 90_000L, done: () -> Boolean) = AndroidHost.pumpUntil(timeoutMs, done)

    protected fun awaitStatus(expected: String) = waitFor { status() == expected }

    /** Enrols on first start (the operator approves the code shown) and waits until the app is ON. */
    protected fun enrolAndConnect() {
        launch()
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() }
        StandInServers.provisioning.approve(StandInServers.provisioning.pendingCodes().single())
        awaitStatus(text(R.string.status_on))
    }

    /** Points the provisioning stand-in at an edited copy of its bundle. */
    protected fun editBundle(edit: JSONObject.() -> Unit) {
        val edited = StandInServers.bundle().apply(edit)
        StandInServers.bundleFile = File.createTempFile("bundle", ".json").apply {
            deleteOnExit()
            writeText(edited.toString())
        }
    }

    protected fun JSONObject.server(list: String): JSONObject = getJSONArray(list).getJSONObject(0)

    protected fun JSONObject.killReality() = server("reality").put("port", DEAD_PORT)

    /** AWG's endpoint answers nothing; its attempt gets the policy's shortest budget. */
    protected fun JSONObject.killAwg() {
        server("awg").put("config", server("awg").getString("config").replace(":51820", ":$DEAD_PORT"))
        getJSONObject("policy").getJSONObject("attemptTimeoutSeconds").put("amneziawg", 5)
    }

    protected fun JSONObject.killCloak() = server("cloakOpenVpn").put("port", DEAD_PORT)

    protected companion object {
        const val DEAD_PORT = 9
    }
}
