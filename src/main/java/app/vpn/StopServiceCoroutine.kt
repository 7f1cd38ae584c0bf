/*
 * Tears the tunnel down once any pending start job has finished. It then takes the service out of
 * the foreground and stops it on the main thread, whether or not the teardown succeeded.
 */
package app.vpn

import android.app.Service
import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stopVpnService(service: WireGuardVpnService) {
    try {
        // The pending tunnel job finishes before teardown.
        service.alwaysOnJob?.join()
        service.shutdownTunnel()
        Log.d("WireGuardVpnService", "VPN stopped successfully")
    } catch (e: Exception) {
        // A failed shutdown is only logged, not rethrown, and the finally block still runs.
        Log.e("WireGuardVpnService", "Error stopping VPN: ${e.message}", e)
    } finally {
        // Runs on the main thread, and runs even when stopping WireGuard failed, so the service
        // always leaves foreground.
        withContext(Dispatchers.Main) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
        }
        Log.d("WireGuardVpnService", "=== Service stopped ===")
    }
}
