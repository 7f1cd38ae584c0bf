// Stand-in for the system's TUN interface. Robolectric has no shadow for VpnService.Builder, and
// the real establish() asks a system VPN manager that isn't here, so establish() is shadowed: it
// hands back a real open descriptor (a file) and keeps the builder's configuration, as the system
// would see it, in `established` for the tests to read. The String forms of addAddress, addRoute
// and addDnsServer call Android's InetAddress.parseNumericAddress, which the JVM lacks: here they
// parse the numeric address and hand it to the real InetAddress forms. The check that a disallowed
// app exists asks the system's package service, which is not here: it asks the package manager.
package stubs

import android.content.pm.PackageManager
import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    class Tun(
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val mtu: Int,
        val disallowedApplications: List<String>,
        val descriptor: ParcelFileDescriptor,
    )

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(numericAddress(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(numericAddress(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(numericAddress(address))

    /**
     * A string with a colon skips the check, so a non-numeric one may throw UnknownHostException
     * rather than the platform's IllegalArgumentException.
     */
    private fun numericAddress(address: String): InetAddress {
        require(address.contains(':') || address.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) {
            "Not a numeric address: $address"
        }
        return InetAddress.getByName(address)
    }

    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * Always returns a descriptor, where the platform returns null when the app isn't prepared; it
     * is a temp file, so it carries no packets.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        established = Tun(
            ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses").map { it.toString() },
            ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() },
            ReflectionHelpers.getField<List<String>?>(config, "dnsServers").orEmpty(),
            ReflectionHelpers.getField(config, "mtu"),
            ReflectionHelpers.getField<List<String>?>(config, "disallowedApplications").orEmpty(),
            descriptor,
        )
        return descriptor
    }

    companion object {
        @JvmStatic
        var established: Tun? = null
    }
}
