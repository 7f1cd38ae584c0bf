/*
 * Runs one rebuild after a network change. It waits 750 ms, returns if the service stopped
 * meanwhile, then flags reconnecting while RouteHandoverTask runs on the IO dispatcher, and logs
 * the handover's result code.
 */
package app.vpn

import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TransportRebuildTask(
    private val service: WireGuardVpnService,
    private val reason: String
) {
    suspend operator fun invoke() {
        delay(750L)
        // This skips the rebuild when a stop happened during the 750 ms wait.
        if (!service.isRunning) return
        // While this flag is set the watchdog stops checking for network changes. The finally
        // clears it again, also when the handover throws.
        service.reconnecting = true

        try {
            // NonCancellable lets a handover that has started finish under the mutex, even if the
            // watchdog cancels reconnectJob for a newer change.
            val result = withContext(Dispatchers.IO + NonCancellable) {
                RouteHandoverTask(service).invoke()
            }

            Log.i(
                "WireGuardVpnService",
                "VPN interface rebuild requested ($reason), result=$result"
            )

            if (result != 0) {
                if (service.isRunning) {
                    Log.e(
                        "WireGuardVpnService",
                        "Transport restart failed after network change: result=$result"
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Failed to request transport reconnect", e)
        } finally {
            service.reconnecting = false
        }
    }
}
