package com.soltatia.iconnect

/**
 * Records whether a native teardown was left unconfirmed. Once set, the state
 * is never cleared and every later stop on this instance fails.
 */
internal class NativeTeardownProof {
    @Volatile
    var uncertain = false
        private set

    /** Runs the native stop, confirms the core is no longer running, then releases; any failure marks the teardown uncertain. */
    fun stop(stop: () -> Boolean, running: () -> Boolean?, release: () -> Unit) {
        try {
            // An earlier unconfirmed teardown fails this one before stop() is called again.
            check(!uncertain) { "Предыдущая остановка ядра не подтверждена" }
            check(stop()) { "Ядро не подтвердило остановку" }
            // A null result, meaning the state is unknown, counts as still running. release runs
            // only after a confirmed stop.
            check(running() == false) { "Ядро ещё работает или состояние неизвестно" }
            release()
        } catch (error: Throwable) {
            // This also covers failures from release(); the error is rethrown unchanged.
            uncertain = true
            throw error
        }
    }

    companion object {
        fun canSkipNativeStop(
            running: Boolean,
            nativeStartAttempted: Boolean,
            hasOwner: Boolean,
        ): Boolean =
            !running && !nativeStartAttempted && !hasOwner

        /**
         * True only for a process named exactly "<package>:xray"; a null name or a blank package
         * gives false.
         */
        fun mayTerminateIsolatedXray(
            processName: String?,
            packageName: String,
        ): Boolean =
            packageName.isNotBlank() && processName == "${packageName}:xray"
    }
}
