/*
 * Downloads the route list from a fixed HTTPS endpoint and returns its "allowedIps" strings,
 * closing the connection on every path.
 */
package com.soltatia.iconnect

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RouteClient {
    fun fetchAllowedIPs(): List<String> {
        val connection = URL("https://routes.example/v1/routes").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
        try {
            // A non-2xx status throws IllegalStateException before the body is read.
            check(connection.responseCode in 200..299) { "Список маршрутов недоступен" }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val routes = json.getJSONArray("allowedIps")
            // A list with fewer than 2 or more than 1000 entries is rejected with
            // IllegalArgumentException.
            require(routes.length() in 2..1000) { "Некорректный список маршрутов" }
            return List(routes.length(), routes::getString)
        } finally { connection.disconnect() }
    }
}
