/*
 * Runs a single-screen VPN client. It enrolls the device, then on a worker thread walks the
 * policy's transport order and tries each server of each transport within per-transport and total
 * deadlines, stopping at the first one whose traffic probe passes; the outcome is rendered as a
 * UiState. Every connect, disconnect and exit bumps the shared connectionGeneration. Background
 * jobs and main-looper callbacks capture that value and stand down through checkCurrentConnection
 * or canRestore once it moves on. serverAttempt holds the in-flight Reality or Cloak attempt so
 * service callbacks, disconnect and stopAllTransports can close it. At creation, running services
 * and the AWG tunnel are probed to restore state before any new connect.
 */
package com.soltatia.iconnect

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.work.WorkManager
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Implements AndroidConnectionRuntime.Observer, so AWG status and tunnel state changes arrive
 * through onAwgStatusChanged and onStateChange. The attach in onCreate and the detach in onDestroy
 * bracket that link.
 */
class MainActivity : Activity(), AndroidConnectionRuntime.Observer {
    private lateinit var statusText: TextView
    private lateinit var actionButton: Button
    private lateinit var updateButton: Button
    /**
     * The last AppUpdateInfo that allowed an immediate update. When it is null the update button
     * is hidden and startAvailableUpdate does nothing.
     */
    private var availableUpdate: AppUpdateInfo? = null
    /**
     * Future of the running connect job. scheduleReconnect, scheduleAttemptRecovery and
     * recoverRestoredService read it to avoid starting a second job. Only the job whose generation
     * is still current clears it.
     */
    @Volatile private var connectionTask: Future<*>? = null
    /**
     * Set by connectReality and connectCloak before their service starts. Their receivers ignore
     * any callback once this no longer equals their own attempt. stopAllTransports closes it and
     * resets it to null, so it stays null during an AWG attempt.
     */
    @Volatile private var serverAttempt: ServerAttemptResult? = null
    /**
     * checkForUpdate runs on every onResume; this flag limits the update dialog to once per
     * activity instance.
     */
    private var updatePromptShown = false
    private val worker = AndroidConnectionRuntime.worker

    /**
     * Lazy, so applicationContext is read only after the activity has its context, not during
     * field initialization.
     */
    private val backend by lazy { AndroidConnectionRuntime.backend(applicationContext) }
    private val awgTunnel = AndroidConnectionRuntime.tunnel

    /**
     * The stores are also built lazily from this activity, for the same reason.
     */
    private val configStore by lazy { TunnelConfigStore(this) }
    private val identityStore by lazy { DeviceIdentityStore(this) }
    private val diagnosticReporter by lazy { TransportDiagnosticReporter(this) }
    /**
     * Holds "transport/server" keys for servers that reached failed or verified during the current
     * connect. It is cleared at the start of each connect and passed to loadDiagnosticsUrls on
     * total failure. The LinkedHashSet keeps first-seen order and drops repeats.
     */
    private val attemptedDiagnosticTargets = LinkedHashSet<String>()
    private val routeClient by lazy { RouteClient() }
    private val appUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    /**
     * True only when that system setting reads exactly "true". In that mode refreshState disables
     * the button, messaging registration is skipped, and the provisioning client receives the
     * flag.
     */
    private val testLab by lazy {
        Settings.System.getString(contentResolver, "firebase.test.lab") == "true"
    }
    private val provisioningClient by lazy { ProvisioningClient(testLab) }

    /**
     * The last state passed to render. onMainButtonPressed dispatches on it, and the reconnect
     * schedulers stop once it is OFF.
     */
    @Volatile private var state = UiState.OFF

    // Incremented on every connect/disconnect so stale background work can detect it was superseded.
    private val connectionGeneration = AtomicInteger()

    /**
     * Identifies the transport that currently carries traffic. activeTransport holds one of these,
     * and fromName maps the policy's transport strings onto them.
     */
    internal enum class Transport {
        NONE,
        AMNEZIA_WG,
        XRAY_REALITY,
        CLOAK_OPENVPN;

        companion object {
            /**
             * Any name outside the three listed maps to NONE.
             */
            fun fromName(value: String): Transport = when (value) {
                "amneziawg" -> AMNEZIA_WG
                "vless-reality" -> XRAY_REALITY
                "cloak-openvpn" -> CLOAK_OPENVPN
                else -> NONE
            }
        }
    }

    /**
     * Each state carries a status text resource, a button label resource and a colour string that
     * render passes to Color.parseColor.
     */
    internal enum class UiState(
        @StringRes val statusRes: Int,
        @StringRes val buttonRes: Int,
        val statusColor: String,
    ) {
        OFF(R.string.status_off, R.string.turn_on, "#67717E"),
        PROVISIONING(R.string.status_provisioning, R.string.please_wait, "#D99319"),
        CONNECTING(R.string.status_connecting, R.string.turn_off, "#D99319"),
        ON(R.string.status_on, R.string.turn_off, "#158A55"),
        ERROR(R.string.status_error, R.string.try_again, "#C23B3B"),
    }

    /**
     * Set only after a transport passes verification, during restore, or reset to NONE on
     * teardown. Callbacks and the health monitor check it before acting. It is volatile because
     * worker and main threads both write it.
     */
    @Volatile internal var activeTransport = Transport.NONE

    /**
     * The views are bound before attach, so a runtime callback that renders right after attaching
     * finds the lateinit fields initialized. refreshState then chooses among test-lab mode,
     * provisioning and restoring a running tunnel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        actionButton = findViewById(R.id.actionButton)
        actionButton.setOnClickListener { onMainButtonPressed() }
        updateButton = findViewById(R.id.updateButton)
        updateButton.setOnClickListener { startAvailableUpdate() }
        AndroidConnectionRuntime.attach(this)
        // Queued diagnostic reports are retried on the worker so the main thread does not wait on
        // them.
        worker.execute { diagnosticReporter.retryQueued() }
        refreshState()
    }

    override fun onResume() {
        super.onResume()
        if (!testLab) DiagnosticMessagingService.register(applicationContext)
        if (!testLab) DiagnosticMessagingService.discover(applicationContext)
        // Each resume re-queries update availability, so a flow abandoned earlier can be resumed
        // or offered again.
        checkForUpdate()
    }

    override fun onDestroy() {
        // Transports are torn down only when the activity is really finishing. A configuration
        // change leaves the VPN running, and the recreated activity's refreshState restores the
        // UI.
        if (isFinishing && !isChangingConfigurations) stopAllTransportsOnApplicationExit()
        // cancel(true) interrupts the connect job, which lands in its InterruptedException branch.
        connectionTask?.cancel(true)
        AndroidConnectionRuntime.detach(this)
        super.onDestroy()
    }

    /**
     * Bumps the generation before tearing anything down, so a connect job still running throws at
     * its next checkCurrentConnection. Unlike stopAllTransports, it does not wait for the services
     * to confirm they have stopped.
     */
    private fun stopAllTransportsOnApplicationExit() {
        // Cancels every WorkManager job tagged "iconnect-diagnostic".
        WorkManager.getInstance(this).cancelAllWorkByTag("iconnect-diagnostic")
        connectionGeneration.incrementAndGet()
        serverAttempt?.close()
        connectionTask?.cancel(true)
        // The AWG tunnel is brought down on the worker, and any failure there is swallowed.
        worker.execute { runCatching { backend.setState(awgTunnel, Tunnel.State.DOWN, null) } }
        XrayVpnService.stop(this)
        CloakOpenVpnService.stop(this)
        activeTransport = Transport.NONE
        Log.i(TRANSPORT_LOG_TAG, "iConnect transport stop requested on application exit")
    }

    /**
     * Reacts only to a lost AWG connection while the UI shows ON with AWG active. It then shows
     * CONNECTING and schedules a reconnect. The work is hopped to the UI thread because render
     * touches views.
     */
    override fun onAwgStatusChanged(connected: Boolean) {
        runOnUiThread {
            if (!isDestroyed && !isFinishing && !connected &&
                state == UiState.ON && activeTransport == Transport.AMNEZIA_WG
            ) {
                render(UiState.CONNECTING)
                scheduleReconnect()
            }
        }
    }

    /**
     * Any DOWN report while the UI is not OFF shows CONNECTING. This alone schedules no reconnect;
     * onAwgStatusChanged or the health monitor does that.
     */
    override fun onStateChange(newState: Tunnel.State) {
        runOnUiThread {
            if (!isDestroyed && !isFinishing && newState == Tunnel.State.DOWN &&
                state != UiState.OFF
            ) {
                render(UiState.CONNECTING)
            }
        }
    }

    /**
     * If VPN permission is granted, the connect goes ahead; if refused, an error is shown. An
     * update flow that ended without RESULT_OK clears the offer and re-queries, so the button
     * reflects the current update state. A RESULT_OK update needs nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK -> connect()
            requestCode == VPN_PERMISSION_REQUEST ->
                render(UiState.ERROR, getString(R.string.permission_required))
            requestCode == APP_UPDATE_REQUEST && resultCode != RESULT_OK -> {
                availableUpdate = null
                updateButton.visibility = View.GONE
                checkForUpdate()
            }
        }
    }

    /**
     * In ERROR the button retries whichever step is missing: connect if a config is saved,
     * otherwise enrollment. In CONNECTING, PROVISIONING or ON it acts as the off switch.
     */
    private fun onMainButtonPressed() = when (state) {
        UiState.OFF -> requestPermissionAndConnect()
        UiState.ERROR -> if (configStore.hasConfig()) {
            requestPermissionAndConnect()
        } else {
            provision()
        }
        UiState.CONNECTING, UiState.PROVISIONING, UiState.ON -> disconnect()
    }

    /**
     * prepare returns null when VPN permission is already granted. Otherwise the system dialog's
     * answer comes back through onActivityResult with VPN_PERMISSION_REQUEST.
     */
    private fun requestPermissionAndConnect() {
        if (!configStore.hasConfig()) {
            render(UiState.ERROR, getString(R.string.not_registered))
            return
        }
        val permission = GoBackend.VpnService.prepare(this)
        if (permission == null) {
            connect()
        } else {
            startActivityForResult(permission, VPN_PERMISSION_REQUEST)
        }
    }

    /**
     * Takes a fresh generation, so older jobs and callbacks go stale, then submits the whole
     * attempt to the worker. The job refreshes enrollment and routes, then tries transports in
     * policy order until one verifies. Either it returns early on success or every path ends in
     * one of the two catch blocks.
     */
    private fun connect() {
        val generation = connectionGeneration.incrementAndGet()
        render(UiState.CONNECTING)
        connectionTask = worker.submit {
            // A new diagnostic session begins with each connect, and the target set is reset
            // alongside it.
            diagnosticReporter.beginSession()
            attemptedDiagnosticTargets.clear()
            try {
                // Only ProvisioningUnavailableException is tolerated, in which case the cached
                // config is used. Any other enrollment failure, including an InterruptedException,
                // is rethrown into the catch blocks below.
                runCatching {
                    val keyPair = identityStore.getOrCreate()
                    val bundle = provisioningClient.enroll(
                        keyPair = keyPair,
                        installationId = identityStore.getOrCreateInstallationId(),
                        onPending = {},
                    )
                    configStore.save(bundle)
                }.exceptionOrNull()?.let { failure ->
                    if (failure !is ProvisioningUnavailableException) throw failure
                    Log.w(TRANSPORT_LOG_TAG, "config refresh unavailable; using approved cache", failure)
                }
                // A failed route fetch is ignored and the stored allowed IPs stay in place.
                runCatching { routeClient.fetchAllowedIPs() }.onSuccess { routes ->
                    configStore.updateAllowedIPs(routes)
                }
                if (configStore.load() == null) {
                    throw IllegalStateException(getString(R.string.not_registered))
                }
                val policy = configStore.loadPolicy()
                // All transports and their servers share this deadline. For example, a
                // totalTimeoutSeconds of 60 gives nanoTime() plus 60,000,000,000.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(policy.totalTimeoutSeconds.toLong())
                val failedTransports = mutableListOf<String>()
                var attemptIndex = 0
                // transportAvailable drops transports with no servers and any unknown name, so
                // only the three known names reach the attempt body.
                for (transport in policy.connectionOrder.filter(::transportAvailable)) {
                    checkCurrentConnection(generation)
                    if (System.nanoTime() >= deadline) break
                    // A transport still in the cooldown set at markFailure below is skipped
                    // without using up an attempt number.
                    if (configStore.cooldownUntil(transport) > System.currentTimeMillis()) {
                        logSwitch(transport, "cooldown", 0L, "recent-failure")
                        continue
                    }
                    // The ordinal counts only transports actually tried. The first shows
                    // status_connecting, the second status_variant_2, and any later one
                    // status_variant_3.
                    showAttempt(attemptIndex++)
                    // The previous transport is stopped first. That call can block for up to 30 s,
                    // so the generation and deadline are checked again afterwards.
                    stopAllTransports()
                    checkCurrentConnection(generation)
                    if (System.nanoTime() >= deadline) break
                    val attemptStart = System.nanoTime()
                    // toSeconds truncates: 9.4 s left gives 9, and 0.4 s left gives 0, which is
                    // coerced to 1. With a per-transport limit of 20, timeoutSeconds becomes
                    // min(20, 9) = 9. getValue is evaluated outside runCatching, so a transport
                    // missing from the policy maps throws straight to the Throwable handler.
                    val availableSeconds = TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime())
                        .coerceAtLeast(1L)
                    val timeoutSeconds = minOf(
                        policy.attemptTimeoutSeconds.getValue(transport).toLong(),
                        availableSeconds,
                    )
                    // A failure of this transport becomes result, so the loop can mark it and move
                    // on to the next one.
                    var result: Result<Unit> = runCatching {
                        when (transport) {
                            "amneziawg" -> connectAwgPool(
                                servers = configStore.loadAwgServers(),
                                probeUrl = policy.probeUrl,
                                generation = generation,
                                timeoutSeconds = timeoutSeconds,
                                cooldownSeconds = policy.cooldownSeconds.getValue(transport),
                            )
                            "vless-reality" -> connectRealityPool(
                                servers = configStore.loadRealityServers(),
                                generation = generation,
                                timeoutSeconds = timeoutSeconds,
                                cooldownSeconds = policy.cooldownSeconds.getValue(transport),
                            )
                            "cloak-openvpn" -> connectCloakPool(
                                servers = configStore.loadCloakOpenVpnServers(),
                                generation = generation,
                                timeoutSeconds = timeoutSeconds,
                                cooldownSeconds = policy.cooldownSeconds.getValue(transport),
                            )
                            else -> {
                                throw IllegalStateException("Неизвестный вариант VPN")
                            }
                        }
                    }
                    val attemptDuration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - attemptStart)
                    // Snapshot of the attempt the pool left behind. It is null after AWG and the
                    // live attempt after Reality or Cloak.
                    val attempt = serverAttempt
                    if (result.isSuccess) {
                        // For service transports, activeTransport is set inside attempt.activate.
                        // A false return is turned into a failure, so this transport gets marked
                        // failed and cooled down.
                        result = runCatching {
                            checkCurrentConnection(generation)
                            if (System.nanoTime() >= deadline) {
                                throw IllegalStateException("Истекло общее время подключения")
                            }
                            if (attempt == null) {
                                activeTransport = Transport.fromName(transport)
                            } else {
                                val activated = attempt.activate {
                                    activeTransport = Transport.fromName(transport)
                                }
                                if (!activated) {
                                    throw IllegalStateException("Попытка подключения уже завершилась")
                                }
                            }
                        }
                    }
                    // This success path still checks the generation and deadline. A deadline
                    // overrun here throws outside runCatching and fails the whole connect, not
                    // just this transport.
                    if (result.isSuccess) {
                        checkCurrentConnection(generation)
                        if (System.nanoTime() >= deadline) {
                            throw IllegalStateException("Истекло общее время подключения")
                        }
                        configStore.clearFailure(transport)
                        configStore.saveLastSuccessfulTransport(transport)
                        logSwitch(transport, "verified", attemptDuration, "dns-https-ok")
                        // ON is rendered only if no newer connect or disconnect has happened and,
                        // for service transports, this attempt is still current and active.
                        // Otherwise the newer work decides the UI.
                        runOnUiThread {
                            if (
                                connectionGeneration.get() == generation &&
                                (attempt == null || (serverAttempt == attempt && attempt.isActive()))
                            ) {
                                render(UiState.ON)
                                if (activeTransport == Transport.AMNEZIA_WG) {
                                    startAwgHealthMonitor(generation)
                                }
                            }
                        }
                        // Ends the job on success; the finally block still runs.
                        return@submit
                    }
                    // A cancelled or superseded connect ends here, so it puts nothing into
                    // cooldown.
                    checkCurrentConnection(generation)
                    // Stops whatever the failed transport left running before the next one starts.
                    stopAllTransports()
                    val failure = result.exceptionOrNull()
                    // The class name is used as the logged reason, for example
                    // "IllegalStateException".
                    val reason = failure?.javaClass?.simpleName ?: "failure"
                    failedTransports.add(transport)
                    configStore.markFailure(transport, policy.cooldownSeconds.getValue(transport))
                    logSwitch(transport, "failed", attemptDuration, reason)
                }
                // The first message is used when no transport was attempted, because all were
                // cooling down or the deadline passed first. The second is used when at least one
                // transport failed.
                throw IllegalStateException(
                    if (failedTransports.isEmpty()) "Нет доступной конфигурации VPN"
                    else "Все варианты подключения недоступны"
                )
            } catch (_: InterruptedException) {
                // A superseded or cancelled job lands here. It tears everything down without
                // waiting, restores the interrupt flag, and shows OFF only if no newer generation
                // exists, so a disconnect's own rendering is not overwritten.
                serverAttempt?.close()
                Thread.currentThread().interrupt()
                runCatching { backend.setState(awgTunnel, Tunnel.State.DOWN, null) }
                XrayVpnService.stop(this)
                CloakOpenVpnService.stop(this)
                activeTransport = Transport.NONE
                runOnUiThread {
                    if (connectionGeneration.get() == generation) render(UiState.OFF)
                }
            } catch (t: Throwable) {
                // Any other failure stops every transport, queues a total-failure report for the
                // targets touched in this session, and shows the error text if this job is still
                // current.
                serverAttempt?.close()
                runCatching { backend.setState(awgTunnel, Tunnel.State.DOWN, null) }
                XrayVpnService.stop(this)
                CloakOpenVpnService.stop(this)
                activeTransport = Transport.NONE
                diagnosticReporter.queueTotalFailure(
                    diagnosticsUrls = configStore.loadDiagnosticsUrls(attemptedDiagnosticTargets),
                    diagnosticsToken = configStore.loadDiagnosticsToken(),
                    reason = t.javaClass.simpleName,
                )
                runOnUiThread {
                    if (connectionGeneration.get() == generation) {
                        render(UiState.ERROR, userMessage(t))
                    }
                }
            } finally {
                // Clearing the field only for the current generation keeps a newer connect's
                // future from being wiped.
                if (connectionGeneration.get() == generation) connectionTask = null
            }
        }
    }

    /**
     * Bumps the generation first so the connect job and pending callbacks stand down, then closes
     * the attempt, interrupts the job and asks the services to stop straight away. The confirmed
     * stop then runs on the worker, and OFF or ERROR is rendered only if nothing newer has started
     * meanwhile.
     */
    private fun disconnect() {
        val generation = connectionGeneration.incrementAndGet()
        serverAttempt?.close()
        connectionTask?.cancel(true)
        XrayVpnService.stop(this)
        CloakOpenVpnService.stop(this)
        activeTransport = Transport.NONE
        render(UiState.CONNECTING, getString(R.string.disconnecting))
        worker.execute {
            runCatching { stopAllTransports() }
                .onFailure { t ->
                    runOnUiThread {
                        if (connectionGeneration.get() == generation) {
                            render(UiState.ERROR, userMessage(t))
                        }
                    }
                }
                .onSuccess {
                    runOnUiThread {
                        if (connectionGeneration.get() == generation) render(UiState.OFF)
                    }
                }
        }
    }

    /**
     * Restores UI for a tunnel that may already be running. Xray is queried first, then Cloak,
     * then AWG, each reached only through the previous step's absent callback. The generation is
     * read, not bumped, so any user connect or disconnect cancels the restore through canRestore.
     */
    private fun refreshState() {
        if (testLab) {
            render(UiState.OFF, getString(R.string.test_lab_mode))
            actionButton.isEnabled = false
            actionButton.alpha = 0.7f
            return
        }
        if (!configStore.hasConfig()) {
            provision()
            return
        }
        val generation = connectionGeneration.get()
        render(UiState.CONNECTING)
        observeRestoredService(Transport.XRAY_REALITY, generation) {
            observeRestoredService(Transport.CLOAK_OPENVPN, generation) {
                restoreAwg(generation)
            }
        }
    }

    /**
     * True while the activity is alive and no connect, disconnect or exit has bumped the
     * generation since the caller captured it.
     */
    internal fun canRestore(generation: Int): Boolean =
        !isDestroyed && !isFinishing && connectionGeneration.get() == generation

    /**
     * Queries the service even when idle and hands its answers to RestoredServiceRecipient, which
     * also receives absent to continue the chain.
     */
    private fun observeRestoredService(
        transport: Transport,
        generation: Int,
        absent: () -> Unit,
    ) {
        if (!canRestore(generation)) return
        val observation = ServiceStatusObservation()
        val handler = Handler(Looper.getMainLooper())
        val receiver = RestoredServiceRecipient(
            handler = handler,
            activity = this,
            generation = generation,
            observation = observation,
            transport = transport,
            absent = absent,
        )
        // Fallback timer: after the policy's total timeout, observation.expire decides whether
        // this transport should be recovered.
        handler.postDelayed({
            if (canRestore(generation) && observation.expire() == ServiceStatusObservation.Action.RECOVER) {
                recoverRestoredService(transport, handler, generation)
            }
        }, TimeUnit.SECONDS.toMillis(configStore.loadPolicy().totalTimeoutSeconds.toLong()))
        if (transport == Transport.XRAY_REALITY) {
            XrayVpnService.query(this, receiver, evenWhenIdle = true)
        } else {
            CloakOpenVpnService.query(this, receiver, evenWhenIdle = true)
        }
    }

    /**
     * Marks the restored transport as active and shows CONNECTING. After 1.5 s it starts a fresh
     * connect, unless the generation moved, the active transport changed, or a connect job is
     * still running.
     */
    internal fun recoverRestoredService(
        transport: Transport,
        handler: Handler,
        generation: Int,
    ) {
        activeTransport = transport
        render(UiState.CONNECTING)
        handler.postDelayed({
            if (canRestore(generation) && activeTransport == transport) {
                val task = connectionTask
                if (task == null || task.isDone) connect()
            }
        }, 1_500L)
    }

    /**
     * The generation is checked before posting, on the worker, and again on the UI thread, because
     * each hop can race with user action. A tunnel that is UP and passes the probe shows ON with
     * the health monitor. A tunnel that is UP but unverified shows CONNECTING and reconnects.
     * Anything else, including a getState error, shows OFF.
     */
    private fun restoreAwg(generation: Int) {
        if (!canRestore(generation)) return
        worker.execute {
            if (!canRestore(generation)) return@execute
            val connected = runCatching { backend.getState(awgTunnel) == Tunnel.State.UP }
                .getOrDefault(false)
            val verified = connected && runCatching {
                verifyTraffic(configStore.loadPolicy().probeUrl)
            }.isSuccess
            runOnUiThread {
                if (!canRestore(generation)) return@runOnUiThread
                activeTransport = if (connected) Transport.AMNEZIA_WG else Transport.NONE
                when {
                    verified -> {
                        render(UiState.ON)
                        startAwgHealthMonitor(generation)
                    }
                    connected -> {
                        render(UiState.CONNECTING)
                        scheduleReconnect()
                    }
                    else -> render(UiState.OFF)
                }
            }
        }
    }

    /**
     * Enrolls the device while the button is disabled, showing any approval code the server hands
     * back. On success it saves the bundle and moves straight into the permission and connect
     * flow. This work carries no generation guard.
     */
    private fun provision() {
        render(UiState.PROVISIONING)
        worker.execute {
            runCatching {
                val keyPair = identityStore.getOrCreate()
                val bundle = provisioningClient.enroll(
                    keyPair = keyPair,
                    installationId = identityStore.getOrCreateInstallationId(),
                    onPending = { approvalCode ->
                        runOnUiThread {
                            render(UiState.PROVISIONING, getString(R.string.approval_code, approvalCode))
                        }
                    },
                )
                configStore.save(bundle)
                if (!testLab) DiagnosticMessagingService.register(applicationContext)
            }.onSuccess {
                runOnUiThread {
                    render(UiState.OFF, getString(R.string.device_ready))
                    requestPermissionAndConnect()
                }
            }.onFailure { error ->
                runOnUiThread { render(UiState.ERROR, userMessage(error)) }
            }
        }
    }

    /**
     * Must run on the main thread because it writes views. It also records the state used for
     * button dispatch. The message, when given, replaces the state's default status text.
     */
    internal fun render(newState: UiState, message: String? = null) {
        state = newState
        statusText.text = message ?: getString(newState.statusRes)
        statusText.setTextColor(Color.parseColor(newState.statusColor))
        actionButton.text = getString(newState.buttonRes)
        // PROVISIONING is the only state that disables and dims the button.
        actionButton.isEnabled = newState != UiState.PROVISIONING
        actionButton.alpha = if (actionButton.isEnabled) 1.0f else 0.7f
    }

    /**
     * An immediate update already in progress is resumed at once. Otherwise an available immediate
     * update shows the button and, only the first time, a dialog. A failed query hides the offer.
     */
    private fun checkForUpdate() {
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    startUpdate(info)
                    return@addOnSuccessListener
                }

                val available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                availableUpdate = if (available) info else null
                updateButton.visibility = if (available) View.VISIBLE else View.GONE
                if (available && !updatePromptShown) {
                    updatePromptShown = true
                    AlertDialog.Builder(this)
                        .setTitle(R.string.update_available_title)
                        .setMessage(R.string.update_available_message)
                        .setPositiveButton(R.string.update_app) { _, _ -> startAvailableUpdate() }
                        .setNegativeButton(R.string.update_not_now, null)
                        .show()
                }
            }
            .addOnFailureListener {
                availableUpdate = null
                updateButton.visibility = View.GONE
            }
    }

    private fun startAvailableUpdate() {
        availableUpdate?.let(::startUpdate)
    }

    /**
     * The flow's result returns through onActivityResult with APP_UPDATE_REQUEST. If the launch
     * throws, the offer is hidden and the current state is re-rendered with the update_failed
     * text.
     */
    private fun startUpdate(info: AppUpdateInfo) {
        runCatching {
            appUpdateManager.startUpdateFlowForResult(
                info,
                this,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                APP_UPDATE_REQUEST,
            )
        }.onFailure {
            availableUpdate = null
            updateButton.visibility = View.GONE
            render(state, getString(R.string.update_failed))
        }
    }

    /**
     * A null or blank localized message falls back to unknown_error.
     */
    private fun userMessage(throwable: Throwable): String =
        throwable.localizedMessage?.takeIf { it.isNotBlank() } ?: getString(R.string.unknown_error)

    /**
     * Brings the tunnel up, then polls once a second until a handshake is seen and the traffic
     * probe passes, all before the deadline. For example, with 10 s and a handshake at 3 s, the
     * probe gets min(7000, about 7000) ms; if it fails, the loop sleeps and retries. This method
     * does not take the tunnel down; connectAwgPool does.
     */
    private fun connectAwg(
        config: Config,
        probeUrl: String,
        generation: Int,
        timeoutSeconds: Long,
    ) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        checkCurrentConnection(generation)
        backend.setState(awgTunnel, Tunnel.State.UP, config)
        while (System.nanoTime() < deadline) {
            checkCurrentConnection(generation)
            val handshake = backend.getLastHandshake(awgTunnel)
            // A positive last-handshake value counts as a completed handshake.
            if (handshake > 0) {
                val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (remaining <= 0L) break
                val timeout = minOf(PROBE_TIMEOUT_MS.toLong(), remaining).toInt()
                val verified = runCatching { verifyTraffic(probeUrl, timeout) }.isSuccess
                checkCurrentConnection(generation)
                // Success needs both a passing probe and time left on the deadline.
                if (verified && System.nanoTime() < deadline) return
            }
            val pollRemaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (pollRemaining <= 0L) break
            // The sleep never runs past the deadline. An interrupt here throws
            // InterruptedException out to the caller.
            Thread.sleep(minOf(HANDSHAKE_POLL_INTERVAL_MS, pollRemaining))
        }
        throw IllegalStateException(getString(R.string.handshake_timeout))
    }

    /**
     * Tries each AWG server under its own cooldown key, "amneziawg:<id>", splitting the remaining
     * time across the servers not yet reached. The first verified server clears its cooldown and
     * returns. Each failure is cooled down, recorded and has the tunnel taken down. The last
     * failure, or a generic error, is thrown when none succeeds.
     */
    private fun connectAwgPool(
        servers: List<Pair<String, Config>>,
        probeUrl: String,
        generation: Int,
        timeoutSeconds: Long,
        cooldownSeconds: Int,
    ) {
        // An empty list throws IllegalArgumentException, which connect's runCatching treats as a
        // failure of this transport.
        require(servers.isNotEmpty())
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var lastFailure: Throwable? = null
        for ((index, server) in servers.withIndex()) {
            val (serverId, config) = server
            val failureKey = "amneziawg:$serverId"
            if (configStore.cooldownUntil(failureKey) > System.currentTimeMillis()) {
                recordTransportEvent("amneziawg", serverId, "skipped", 0, "cooldown")
                continue
            }
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) break
            val remainingSeconds = TimeUnit.NANOSECONDS.toSeconds(remainingNanos).coerceAtLeast(1L)
            // With 30 s left and 3 servers, the first gets 30/3 = 10 s. If it uses all 10, the
            // second gets 20/2 = 10 s, and the last server gets whatever remains.
            val serverTimeout = (remainingSeconds / (servers.size - index)).coerceAtLeast(1L)
            val start = System.nanoTime()
            recordTransportEvent("amneziawg", serverId, "started", 0, "timeout-seconds-$serverTimeout")
            runCatching {
                connectAwg(config, probeUrl, generation, serverTimeout)
            }.onSuccess {
                configStore.clearFailure(failureKey)
                recordTransportEvent(
                    "amneziawg",
                    serverId,
                    "verified",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    "dns-https-ok",
                )
                return
            }.onFailure { throwable ->
                checkCurrentConnection(generation)
                lastFailure = throwable
                configStore.markFailure(failureKey, cooldownSeconds)
                recordTransportEvent(
                    transport = "amneziawg",
                    server = serverId,
                    stage = "failed",
                    durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    reason = throwable.javaClass.simpleName,
                )
                runCatching { backend.setState(awgTunnel, Tunnel.State.DOWN, null) }
            }
        }
        throw lastFailure ?: IllegalStateException("Все AWG-серверы недоступны")
    }

    /**
     * The attempt is published as serverAttempt before the service starts, so the receiver's
     * identity check matches its callbacks. awaitReady blocks the worker on this attempt. If it or
     * the generation check throws, the attempt is closed and the service stopped before the error
     * is rethrown.
     */
    private fun connectReality(
        config: RealityTransportConfig,
        generation: Int,
        timeoutSeconds: Long,
    ) {
        val attempt = ServerAttemptResult(TimeUnit.SECONDS.toMillis(timeoutSeconds))
        serverAttempt = attempt
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (
                    isDestroyed ||
                    isFinishing ||
                    connectionGeneration.get() != generation ||
                    serverAttempt != attempt
                ) return
                // Result code 1 re-shows CONNECTING while the attempt is active. Code 2 shows ON
                // only if attempt.connected() succeeds and Reality is already the active
                // transport. Code 4 schedules recovery when attempt.failed() accepts it.
                when (resultCode) {
                    1 -> if (attempt.isActive()) {
                        render(UiState.CONNECTING)
                    }
                    2 -> {
                        if (attempt.connected() && activeTransport == Transport.XRAY_REALITY) {
                            render(UiState.ON)
                        }
                    }
                    4 -> if (attempt.failed()) {
                        render(UiState.CONNECTING)
                        scheduleAttemptRecovery(attempt, generation)
                    }
                }
            }
        }
        runCatching {
            XrayVpnService.connect(this, config, receiver)
            attempt.awaitReady()
            checkCurrentConnection(generation)
        }.onFailure {
            attempt.close()
            XrayVpnService.stop(this)
        }.getOrThrow()
    }

    /**
     * Follows the same time-splitting and cooldown scheme as connectAwgPool, under
     * "vless-reality:<serverId>" keys. It also checks the generation at the top of each server,
     * and a failed server is cleaned up with stopAllTransports, which also resets serverAttempt.
     */
    private fun connectRealityPool(
        servers: List<RealityTransportConfig>,
        generation: Int,
        timeoutSeconds: Long,
        cooldownSeconds: Int,
    ) {
        require(servers.isNotEmpty()) { "Нет серверов для vless-reality" }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var lastFailure: Throwable? = null
        for ((index, config) in servers.withIndex()) {
            checkCurrentConnection(generation)
            val serverId = serverId(config)
            val failureKey = "vless-reality:$serverId"
            if (configStore.cooldownUntil(failureKey) > System.currentTimeMillis()) {
                recordTransportEvent("vless-reality", serverId, "skipped", 0, "cooldown")
                continue
            }
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) break
            val remainingSeconds = TimeUnit.NANOSECONDS.toSeconds(remainingNanos).coerceAtLeast(1L)
            val serverTimeout = (remainingSeconds / (servers.size - index)).coerceAtLeast(1L)
            val start = System.nanoTime()
            recordTransportEvent("vless-reality", serverId, "started", 0, "timeout-seconds-$serverTimeout")
            runCatching {
                connectReality(config, generation, serverTimeout)
            }.onSuccess {
                configStore.clearFailure(failureKey)
                recordTransportEvent(
                    "vless-reality",
                    serverId,
                    "verified",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    "dns-https-ok",
                )
                return
            }.onFailure { error ->
                checkCurrentConnection(generation)
                lastFailure = error
                configStore.markFailure(failureKey, cooldownSeconds)
                recordTransportEvent(
                    "vless-reality",
                    serverId,
                    "failed",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    error.javaClass.simpleName,
                )
                stopAllTransports()
            }
        }
        throw lastFailure ?: IllegalStateException("Все серверы vless-reality недоступны")
    }

    /**
     * Mirrors connectReality for the Cloak service. Here result code 2 can show ON and code 3
     * leads to recovery.
     */
    private fun connectCloak(
        config: CloakOpenVpnTransportConfig,
        generation: Int,
        timeoutSeconds: Long,
    ) {
        val attempt = ServerAttemptResult(TimeUnit.SECONDS.toMillis(timeoutSeconds))
        serverAttempt = attempt
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (
                    isDestroyed ||
                    isFinishing ||
                    connectionGeneration.get() != generation ||
                    serverAttempt != attempt
                ) return
                when (resultCode) {
                    2 -> {
                        if (attempt.connected() && activeTransport == Transport.CLOAK_OPENVPN) {
                            render(UiState.ON)
                        }
                    }
                    3 -> if (attempt.failed()) {
                        render(UiState.CONNECTING)
                        scheduleAttemptRecovery(attempt, generation)
                    }
                }
            }
        }
        runCatching {
            CloakOpenVpnService.connect(this, config, receiver)
            attempt.awaitReady()
            checkCurrentConnection(generation)
        }.onFailure {
            attempt.close()
            CloakOpenVpnService.stop(this)
        }.getOrThrow()
    }

    /**
     * Follows the same per-server budget and cooldown scheme as the Reality pool, under
     * "cloak-openvpn:<serverId>" keys.
     */
    private fun connectCloakPool(
        servers: List<CloakOpenVpnTransportConfig>,
        generation: Int,
        timeoutSeconds: Long,
        cooldownSeconds: Int,
    ) {
        require(servers.isNotEmpty()) { "Нет серверов для cloak-openvpn" }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var lastFailure: Throwable? = null
        for ((index, config) in servers.withIndex()) {
            checkCurrentConnection(generation)
            val serverId = serverId(config)
            val failureKey = "cloak-openvpn:$serverId"
            if (configStore.cooldownUntil(failureKey) > System.currentTimeMillis()) {
                recordTransportEvent("cloak-openvpn", serverId, "skipped", 0, "cooldown")
                continue
            }
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) break
            val remainingSeconds = TimeUnit.NANOSECONDS.toSeconds(remainingNanos).coerceAtLeast(1L)
            val serverTimeout = (remainingSeconds / (servers.size - index)).coerceAtLeast(1L)
            val start = System.nanoTime()
            recordTransportEvent("cloak-openvpn", serverId, "started", 0, "timeout-seconds-$serverTimeout")
            runCatching {
                connectCloak(config, generation, serverTimeout)
            }.onSuccess {
                configStore.clearFailure(failureKey)
                recordTransportEvent(
                    "cloak-openvpn",
                    serverId,
                    "verified",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    "dns-https-ok",
                )
                return
            }.onFailure { error ->
                checkCurrentConnection(generation)
                lastFailure = error
                configStore.markFailure(failureKey, cooldownSeconds)
                recordTransportEvent(
                    "cloak-openvpn",
                    serverId,
                    "failed",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    error.javaClass.simpleName,
                )
                stopAllTransports()
            }
        }
        throw lastFailure ?: IllegalStateException("Все серверы cloak-openvpn недоступны")
    }

    /**
     * Generic form of the pool loop. connectOne receives each config and its share of the time
     * budget, and cooldown keys are "$transport:$serverId".
     */
    private fun <T> connectServerPool(
        transport: String,
        servers: List<T>,
        generation: Int,
        timeoutSeconds: Long,
        cooldownSeconds: Int,
        connectOne: (T, Long) -> Unit,
    ) {
        require(servers.isNotEmpty()) { "Нет серверов для $transport" }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var lastFailure: Throwable? = null
        for ((index, config) in servers.withIndex()) {
            checkCurrentConnection(generation)
            val serverId = serverId(config)
            val failureKey = "$transport:$serverId"
            if (configStore.cooldownUntil(failureKey) > System.currentTimeMillis()) {
                recordTransportEvent(transport, serverId, "skipped", 0, "cooldown")
                continue
            }
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) break
            val remainingSeconds = TimeUnit.NANOSECONDS.toSeconds(remainingNanos).coerceAtLeast(1L)
            val serverTimeout = (remainingSeconds / (servers.size - index)).coerceAtLeast(1L)
            val start = System.nanoTime()
            recordTransportEvent(transport, serverId, "started", 0, "timeout-seconds-$serverTimeout")
            runCatching {
                connectOne(config, serverTimeout)
            }.onSuccess {
                configStore.clearFailure(failureKey)
                recordTransportEvent(
                    transport,
                    serverId,
                    "verified",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    "dns-https-ok",
                )
                return
            }.onFailure { error ->
                checkCurrentConnection(generation)
                lastFailure = error
                configStore.markFailure(failureKey, cooldownSeconds)
                recordTransportEvent(
                    transport,
                    serverId,
                    "failed",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    error.javaClass.simpleName,
                )
                stopAllTransports()
            }
        }
        throw lastFailure ?: IllegalStateException("Все серверы $transport недоступны")
    }

    /**
     * Callers treat any exception from the probe as a failed verification.
     */
    private fun verifyTraffic(
        probeUrl: String,
        timeoutMs: Int = PROBE_TIMEOUT_MS,
    ) = VpnTrafficProbe.verify(this, probeUrl, timeoutMs)

    /**
     * AWG counts as available whenever a config is saved. The other two need a non-empty server
     * list, and unknown names are never available.
     */
    private fun transportAvailable(name: String): Boolean = when (name) {
        "amneziawg" -> configStore.hasConfig()
        "vless-reality" -> configStore.loadRealityServers().isNotEmpty()
        "cloak-openvpn" -> configStore.loadCloakOpenVpnServers().isNotEmpty()
        else -> false
    }

    /**
     * Any other type, including null, gives "unknown".
     */
    private fun serverId(config: Any?): String = when (config) {
        is RealityTransportConfig -> config.serverId
        is CloakOpenVpnTransportConfig -> config.serverId
        else -> "unknown"
    }

    /**
     * Called from the worker, so the render is posted to the UI thread.
     */
    private fun showAttempt(attemptOrdinal: Int) {
        runOnUiThread {
            render(
                UiState.CONNECTING,
                when (attemptOrdinal) {
                    0 -> getString(R.string.status_connecting)
                    1 -> getString(R.string.status_variant_2)
                    else -> getString(R.string.status_variant_3)
                },
            )
        }
    }

    // Blocks until every transport reports that it has stopped (or the barrier times out).
    private fun stopAllTransports() {
        // serverAttempt is closed and reset to null first, so late callbacks from that attempt
        // fail their identity check. Callers run this on the worker: the stop receivers post to
        // the main looper, so waiting here on the main thread would hold back their answers.
        serverAttempt?.close()
        serverAttempt = null
        val expected = setOf("awg", "xray", "cloak")
        val stopped = TransportStopBarrier(expected, 30_000L)
        XrayVpnService.stop(this, stopReceiver(stopped, "xray", 3))
        CloakOpenVpnService.stop(this, stopReceiver(stopped, "cloak", 4))
        stopped.respond(
            "awg",
            runCatching {
                // AWG counts as stopped only if setState returns DOWN and a fresh getState also
                // reads DOWN. Any exception counts as not stopped.
                backend.setState(awgTunnel, Tunnel.State.DOWN, null) == Tunnel.State.DOWN &&
                    backend.getState(awgTunnel) == Tunnel.State.DOWN
            }.getOrDefault(false),
        )
        stopped.awaitStopped()
        activeTransport = Transport.NONE
    }

    /**
     * Reports the source as stopped only when the service answers with exactly expectedCode: 3 for
     * xray and 4 for cloak.
     */
    private fun stopReceiver(
        stopped: TransportStopBarrier,
        source: String,
        expectedCode: Int,
    ) = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            stopped.respond(source, resultCode == expectedCode)
        }
    }

    /**
     * Transport-level events use the server name "configured", which recordTransportEvent leaves
     * out of the diagnostic targets.
     */
    private fun logSwitch(transport: String, stage: String, durationMs: Long, reason: String) {
        recordTransportEvent(transport, "configured", stage, durationMs, reason)
    }

    /**
     * Logs the event and forwards it to the diagnostic reporter. Only failed or verified events
     * for real servers add a "transport/server" target.
     */
    private fun recordTransportEvent(
        transport: String,
        server: String,
        stage: String,
        durationMs: Long,
        reason: String,
    ) {
        if (server != "configured" && stage in setOf("failed", "verified")) {
            attemptedDiagnosticTargets.add("$transport/$server")
        }
        Log.i(
            TRANSPORT_LOG_TAG,
            "transport=$transport server=$server stage=$stage durationMs=$durationMs reason=$reason",
        )
        diagnosticReporter.record(transport, server, stage, durationMs, reason)
    }

    /**
     * Does nothing while OFF or while a connect job runs. Two reconnects scheduled in the same
     * generation start at most one connect: the first connect bumps the generation, so the second
     * one's canRestore check fails.
     */
    private fun scheduleReconnect() {
        val generation = connectionGeneration.get()
        if (isDestroyed || isFinishing || state == UiState.OFF) return
        val task = connectionTask
        if (task != null && !task.isDone) return
        Handler(Looper.getMainLooper()).postDelayed({
            if (canRestore(generation) && state != UiState.OFF) {
                val pendingTask = connectionTask
                if (pendingTask == null || pendingTask.isDone) connect()
            }
        }, 1_500L)
    }

    /**
     * Every 1.5 s it retries until it can connect. It gives up if the generation changed, this
     * attempt was replaced or no longer reports hasFailed, or the user turned the VPN off. While a
     * connect job is still running, it reschedules itself instead.
     */
    private fun scheduleAttemptRecovery(attempt: ServerAttemptResult, generation: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (
                isDestroyed ||
                isFinishing ||
                connectionGeneration.get() != generation ||
                serverAttempt != attempt ||
                !attempt.hasFailed() ||
                state == UiState.OFF
            ) return@postDelayed
            val pendingTask = connectionTask
            if (pendingTask == null || pendingTask.isDone) connect()
            else scheduleAttemptRecovery(attempt, generation)
        }, 1_500L)
    }

    /**
     * Every 15 s while ON with AWG active, it checks handshake age and probes traffic. With now at
     * 1000 s, a handshake at 970 gives age 30, within 0..45, and passes; one at 950 gives 50 and
     * fails, as does a future timestamp with negative age. A healthy result reschedules the check;
     * otherwise it shows CONNECTING and reconnects. A chain dies once its generation is stale.
     */
    private fun startAwgHealthMonitor(generation: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (
                !canRestore(generation) ||
                state != UiState.ON ||
                activeTransport != Transport.AMNEZIA_WG
            ) return@postDelayed
            worker.execute {
                val healthy = runCatching {
                    val handshake = backend.getLastHandshake(awgTunnel)
                    val age = System.currentTimeMillis() / 1000L - handshake
                    require(handshake > 0L && age in 0..AWG_STALE_HANDSHAKE_SECONDS)
                    verifyTraffic(configStore.loadPolicy().probeUrl)
                }.isSuccess
                runOnUiThread {
                    if (!canRestore(generation) || activeTransport != Transport.AMNEZIA_WG) {
                        return@runOnUiThread
                    }
                    if (healthy) {
                        startAwgHealthMonitor(generation)
                    } else {
                        render(UiState.CONNECTING)
                        scheduleReconnect()
                    }
                }
            }
        }, AWG_HEALTH_INTERVAL_MS)
    }

    // Aborts work belonging to a superseded or cancelled connection attempt.
    private fun checkCurrentConnection(generation: Int) {
        // A stale generation and an interrupt flag both become InterruptedException, which connect
        // treats as a quiet stop rather than a failure.
        if (connectionGeneration.get() != generation || Thread.currentThread().isInterrupted) {
            throw InterruptedException()
        }
    }

    /**
     * The request codes tell onActivityResult which flow returned. PROBE_TIMEOUT_MS is the default
     * probe time and the cap inside connectAwg. AWG_STALE_HANDSHAKE_SECONDS bounds the handshake
     * age the health monitor accepts.
     */
    private companion object {
        const val VPN_PERMISSION_REQUEST = 100
        const val APP_UPDATE_REQUEST = 101
        const val TRANSPORT_LOG_TAG = "iConnectTransport"
        const val PROBE_TIMEOUT_MS = 7000
        const val HANDSHAKE_POLL_INTERVAL_MS = 1_000L
        const val AWG_HEALTH_INTERVAL_MS = 15_000L
        const val AWG_STALE_HANDSHAKE_SECONDS = 45L
    }
}
