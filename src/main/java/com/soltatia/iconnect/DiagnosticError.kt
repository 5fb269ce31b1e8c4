/*
 * Maps a probe failure to a short error code string, and passes through the code carried by
 * DiagnosticProbeException.
 */
package com.soltatia.iconnect

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object DiagnosticError {
    /**
     * Order matters: ConnectException and NoRouteToHostException extend SocketException, so they
     * must be checked before it. Anything unmatched becomes probe-failed.
     */
    fun code(error: Throwable): String = when (error) {
        is DiagnosticProbeException -> error.code
        is SocketTimeoutException -> "timeout"
        is InterruptedException -> "cancelled"
        is SSLException -> "tls-error"
        is ConnectException -> "connect-failed"
        is NoRouteToHostException -> "no-route"
        is UnknownHostException -> "dns-error"
        is SocketException -> "socket-error"
        is SecurityException -> "permission-denied"
        is IllegalArgumentException -> "invalid-target"
        else -> "probe-failed"
    }
}
