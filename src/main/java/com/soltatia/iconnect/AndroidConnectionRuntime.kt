/*
 * Keeps one lazily created GoBackend, one fixed tunnel and a single-thread worker for the whole
 * process, and relays backend status and tunnel state changes to the currently attached Observer.
 * Both callbacks read the observer only when an event fires. The observer is weakly held, so one
 * that has been garbage-collected simply stops receiving events.
 */
package com.soltatia.iconnect

import android.content.Context
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel

object AndroidConnectionRuntime {
    interface Observer {
        fun onAwgStatusChanged(connected: Boolean)
        fun onStateChange(newState: Tunnel.State)
    }

    val worker: ExecutorService = Executors.newSingleThreadExecutor()

    private var instance: GoBackend? = null
    @Volatile
    private var observer: WeakReference<Observer?> = WeakReference(null)

    val tunnel = object : Tunnel {
        override fun getName() = "iConnect"
        override fun onStateChange(newState: Tunnel.State) {
            observer.get()?.onStateChange(newState)
        }
    }

    @Synchronized
    fun backend(context: Context): GoBackend =
        instance ?: GoBackend(context.applicationContext).apply {
            setStatusCallback { connected ->
                observer.get()?.onAwgStatusChanged(connected)
            }
            instance = this
        }

    @Synchronized
    fun attach(value: Observer) {
        observer = WeakReference(value)
    }

    @Synchronized
    fun detach(value: Observer) {
        // Clears only when the caller is the attached observer, so a late detach from an older
        // observer keeps a newer one attached.
        if (observer.get() === value) observer.clear()
    }
}
