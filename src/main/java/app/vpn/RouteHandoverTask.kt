/*
 * Tears down the tunnel and rebuilds it on the current underlying network while holding the
 * service mutex. The steps run in order: stop the engine, close the interface, wait up to 15 s for
 * the old tun interface to disappear, restart, then wait 1.5 s and refresh sockets. The result is
 * 0 on success. Otherwise it is -10 when there is no live tunnel to hand over, -11 when the config
 * cannot be written, -12 when both restarts fail, or -13 when forceReconnect returns non-zero.
 */
package app.vpn

import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RouteHandoverTask(
    private val service: WireGuardVpnService
) {
    suspend operator fun invoke(): Int = service.mutex.withLock {
        // An interfaceFd of 0 is treated like the -1 sentinel set below, as no interface.
        if (!service.isRunning || service.attemptId == null || service.interfaceFd <= 0) {
            return@withLock -10
        }

        try {
            service.stopTunnel()
        } catch (e: Exception) {
            Log.w("WireGuardVpnService", "Handover engine stop: ${e.message}")
        }

        try {
            service.vpnInterface?.close()
        } catch (e: Exception) {
            Log.w("WireGuardVpnService", "Handover interface close: ${e.message}")
        }
        // These fields are cleared even if stop or close threw. Because isRunning is now false,
        // the success check below passes only if the restart sets it back to true.
        service.vpnInterface = null
        service.interfaceFd = -1
        service.isRunning = false

        Log.i("WireGuardVpnService", "Handover: retiring tunnel stopped, waiting for system route teardown")
        val teardownCompleted = service.waitForTunnelInterfaceGone(15_000L)
        if (!teardownCompleted) {
            Log.w("WireGuardVpnService", "Handover: old tun route still present after timeout, proceeding anyway")
        }
        Log.i(
            "WireGuardVpnService",
            "Handover: old tun route removed=$teardownCompleted, rebuilding on ${service.underlyingNetwork}"
        )

        var startResult = -12
        // Up to two restart attempts, waiting 500 ms longer after each failed one.
        for (attempt in 0 until 2) {
            val newConfigPath = try {
                service.writeAlwaysOnConfig()
            } catch (e: Exception) {
                null
            }
            if (newConfigPath == null) return@withLock -11

            // The millis value plus the attempt index gives each try its own id. If anything
            // replaces attemptId during the start, this try counts as failed.
            val startId = "network-${System.currentTimeMillis()}-$attempt"
            service.attemptId = startId
            withContext(Dispatchers.IO) {
                startVpnRoutine(service, startId, 150L, newConfigPath)
            }
            // Success needs both running and attemptId still equal to this attempt's id; anything
            // else counts as -12.
            startResult = if (service.isRunning && service.attemptId == startId) 0 else -12
            if (startResult == 0) break

            delay(500L * (attempt + 1))
        }
        if (startResult != 0) return@withLock startResult

        delay(1500L)

        val handshakeResult = service.forceReconnect()
        Log.i(
            "WireGuardVpnService",
            "Post-handover socket refresh result=$handshakeResult"
        )
        return@withLock if (handshakeResult != 0) -13 else 0
    }
}
