/*
 * Opens HTTPS connections bound to an internet-capable network that is not a VPN, with redirects
 * off and five-second timeouts. DiagnosticInbox uses it for its long-poll request.
 */
package com.soltatia.iconnect

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

object DiagnosticHttp {
    const val BASE = "https://diagnostics.example"

    fun open(context: Context, url: URL): HttpURLConnection {
        // A non-HTTPS URL, or one carrying user info, throws IllegalArgumentException, which
        // DiagnosticError reports as invalid-target.
        require(url.protocol == "https" && url.userInfo == null)
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Pick the first internet-capable network that is not a VPN, so the request bypasses the tunnel.
        val network = manager.allNetworks.firstOrNull { candidate ->
            val capabilities = manager.getNetworkCapabilities(candidate) ?: return@firstOrNull false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } ?: error("physical-network-unavailable")
        return (network.openConnection(url) as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx response reaches the caller as its status code.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 5_000
        }
    }
}
