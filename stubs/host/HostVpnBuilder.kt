// Stands in for the Android host: VpnService.Builder, whose String overloads and establish() do not
// work under Robolectric, and Android's publishing of the VPN network. establish() makes an active
// network with TRANSPORT_VPN and the builder's DNS servers; closing the interface withdraws it.
package stubs.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.Inet4Address
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder
    private val dnsServers = mutableListOf<InetAddress>()

    @Implementation protected fun addAddress(address: String, prefixLength: Int) = addAddress(numeric(address), prefixLength)
    @Implementation protected fun addAddress(address: InetAddress, prefixLength: Int) = checked(address, prefixLength)
    @Implementation protected fun addRoute(address: String, prefixLength: Int) = addRoute(numeric(address), prefixLength)
    @Implementation protected fun addRoute(address: InetAddress, prefixLength: Int) = checked(address, prefixLength)
    @Implementation protected fun addDnsServer(address: String) = addDnsServer(numeric(address))
    /**
     * This accepts loopback and wildcard addresses, which Android's builder rejects as a bad
     * address.
     */
    @Implementation protected fun addDnsServer(address: InetAddress) = real.also { dnsServers += address }
    @Implementation protected fun setMtu(mtu: Int) = real.also { require(mtu > 0) { "Bad mtu" } }
    @Implementation protected fun setSession(session: String) = real
    @Implementation protected fun establish(): ParcelFileDescriptor = publish(dnsServers.toList())

    /**
     * Any letter passes this filter, so a host name is looked up by name rather than refused.
     * Android's String overloads accept only numeric addresses.
     */
    private fun numeric(address: String): InetAddress {
        require(address.isNotEmpty() && address.all { it.isLetterOrDigit() || it in ".:" }) { "Bad address" }
        return InetAddress.getByName(address)
    }

    /**
     * Only the prefix range is checked. Android's builder also rejects loopback addresses, and for
     * routes it rejects an address with bits set beyond the prefix.
     */
    private fun checked(address: InetAddress, prefixLength: Int) = real.also {
        require(prefixLength in 0..(if (address is Inet4Address) 32 else 128)) { "Bad prefix length" }
    }

    companion object {
        private var current: Any? = null

        private fun manager() = shadowOf(
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        )

        @Synchronized
        private fun publish(dns: List<InetAddress>): ParcelFileDescriptor {
            val token = Any().also { current = it }
            val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN)
            val info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED,
            )
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            with(manager()) {
                addNetwork(network, info)
                setActiveNetworkInfo(info)
                setNetworkCapabilities(network, capabilities)
                setLinkProperties(network, LinkProperties().apply { setDnsServers(dns) })
            }
            // The interface handed back is the read end of a pipe, not a tun device.
            val pipe = ParcelFileDescriptor.createPipe()
            return object : ParcelFileDescriptor(pipe[0]) {
                override fun close() {
                    super.close()
                    pipe[1].close()
                    withdraw(token)
                }
            }
        }

        @Synchronized
        private fun withdraw(token: Any) {
            if (current !== token) return
            current = null
            with(manager()) {
                removeNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN))
                setActiveNetworkInfo(AndroidHost.physicalInfo)
            }
        }
    }
}
