// Stands in for the Android host around the app under Robolectric: VPN permission granted, a
// physical network with INTERNET and the stand-in DNS server, Intents given to startService
// delivered to one live instance of each service, the main looper run in step with real time, and
// the manifest's providers installed (WorkManager's start-up among them) with the default process
// name WorkManager checks, and its singletons reset between runs.
package stubs.host

import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.security.Security
import java.time.Clock
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

object AndroidHost {
    val physicalInfo: NetworkInfo = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED,
    )
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var lastPump = 0L

    val application: Application get() = RuntimeEnvironment.getApplication()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(HostKeyStore())
        ShadowVpnService.setPrepareResult(null)
        application.applicationInfo.processName = application.packageName
        application.applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        val physical = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        with(shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)) {
            clearAllNetworks()
            setActiveNetworkInfo(physicalInfo)
            addNetwork(physical, physicalInfo)
            setNetworkCapabilities(physical, capabilities)
            setLinkProperties(physical, LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("127.0.0.1"))) })
        }
        // Android installs the manifest's providers at process start (androidx.startup's initialises WorkManager).
        application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS).providers
            ?.forEach { Robolectric.buildContentProvider(load<ContentProvider>(it.name)).create(it) }
        lastPump = realMillis()
    }

    /** Delivers started services and runs the main looper up to the real time that has passed. */
    fun pump() {
        val app = shadowOf(application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = requireNotNull(intent.component).className
            val controller = services.getOrPut(name) { build(name, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val name = app.nextStoppedService?.component?.className ?: break
            services.remove(name)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        val now = realMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump))
        lastPump = now
    }

    /** Pumps until done() holds, or fails after timeoutMs of real time. */
    fun pumpUntil(timeoutMs: Long = 90_000L, done: () -> Boolean) {
        val until = realMillis() + timeoutMs
        while (!done()) {
            check(realMillis() < until) { "Timed out waiting for the app" }
            pump()
            Thread.sleep(10)
        }
    }

    /** Ends the run as Android ends a process: services destroyed, WorkManager's and start-up's singletons reset. */
    fun reset() {
        services.values.reversed().forEach { runCatching { it.destroy() } }
        services.clear()
        val singletons = mapOf(
            "androidx.work.impl.WorkManagerImpl" to listOf("sDefaultInstance", "sDelegatedInstance"),
            "androidx.startup.AppInitializer" to listOf("sInstance"),
        )
        for ((owner, fields) in singletons) {
            fields.forEach { Class.forName(owner).getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
    }

    private fun build(name: String, intent: android.content.Intent) = Robolectric.buildService(load<Service>(name), intent)

    @Suppress("UNCHECKED_CAST")
    private fun <T> load(name: String) = Class.forName(name) as Class<T>

    /** Robolectric's uptime moves only when the host moves it; this clock is the machine's. */
    private fun realMillis() = Clock.systemUTC().millis()
}
