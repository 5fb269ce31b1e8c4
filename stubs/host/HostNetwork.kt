// Stands in for the Android host: Network.openConnection, which Robolectric's Network lacks
// (NoSuchMethodError InetAddress.getAllByNameOnNet). Registered globally in robolectric.properties.
package stubs.host

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
