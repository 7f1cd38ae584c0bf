/*
 * Stops the VPN. It marks the service not running, stops the tunnel engine, waits 100 ms, closes
 * the Android VPN interface and then removes the foreground state on the main dispatcher. Failures
 * of the engine stop and of the interface close are only logged. Any other exception on the path,
 * including cancellation during the delay, goes to the catch branch, which runs the recovery
 * foreground coroutine instead and returns its result.
 */
package app.vpn

import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class VpnStopTask(
    private val service: WireGuardVpnService
) {
    suspend operator fun invoke(): Int {
        Log.d("WireGuardVpnService", "stopVpn() called, isRunning=${service.isRunning}, vpnInterface=${service.vpnInterface != null}")
        // The watchdog and TransportRebuildTask both check this flag. Clearing it first makes them
        // stop scheduling or skip rebuilds while the stop proceeds.
        service.isRunning = false
        Log.d("WireGuardVpnService", "Stopping VPN service...")

        return try {
            try {
                Log.d("WireGuardVpnService", "Stopping WireGuard tunnel (Go will close TUN FD)...")
                service.stopTunnel()
                Log.d("WireGuardVpnService", "✓ WireGuard tunnel stopped")
            } catch (e: Exception) {
                Log.e("WireGuardVpnService", "✗ Error stopping tunnel: ${e.message}", e)
            }

            delay(100)

            closeVpnInterface()

            // With NonCancellable the foreground teardown still runs when the calling coroutine
            // has already been cancelled.
            withContext(Dispatchers.Main + NonCancellable) {
                StopForegroundCoroutine(service).invoke()
            }
            // The value returned by the final log call is the result.
            Log.i("WireGuardVpnService", "=== VPN COMPLETELY STOPPED ===")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error during VPN stop: ${e.message}", e)
            // Closes and resets as on the normal path, also when cancelled before the close.
            closeVpnInterface()
            withContext(Dispatchers.Main + NonCancellable) {
                StopForegroundRecoveryCoroutine(service).invoke()
            }
        }
    }

    /**
     * The finally resets vpnInterface and interfaceFd even when close throws. A second call, as
     * from the catch branch after a normal close, finds null and only logs that there is nothing
     * to close.
     */
    private fun closeVpnInterface() {
        try {
            val pfd = service.vpnInterface
            if (pfd != null) {
                val fd = pfd.fd
                Log.d("WireGuardVpnService", "Closing Android VPN interface (fd: $fd)...")
                service.vpnInterface?.close()
                Log.d("WireGuardVpnService", "✓ VPN interface closed by Android")
            } else {
                Log.d("WireGuardVpnService", "VPN interface is null, nothing to close")
            }
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "✗ Error closing VPN interface: ${e.message}")
        } finally {
            service.vpnInterface = null
            service.interfaceFd = -1
        }
    }
}
