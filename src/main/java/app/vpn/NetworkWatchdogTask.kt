/*
 * Polls for a change of the best underlying physical network, first after 7 seconds and then every
 * 7 seconds, while the service is running, not already reconnecting and holds an attempt id. On a
 * change it stores the new network on the service, cancels any pending reconnect job and launches
 * a TransportRebuildTask in the service's own scope, so the rebuild is not tied to this loop's
 * scope. The loop returns only once the caller's Job is inactive.
 */
package app.vpn

import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NetworkWatchdogTask(private val service: WireGuardVpnService) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val job = scope.coroutineContext[Job]
        if (job != null && !job.isActive) return
        delay(7_000L)
        while (true) {
            if (service.isRunning && !service.reconnecting && service.attemptId != null) {
                val currentNetwork = service.findBestUnderlyingNetwork()
                if (currentNetwork != null && currentNetwork != service.underlyingNetwork) {
                    Log.i(
                        "WireGuardVpnService",
                        "Watchdog: physical network changed (${service.underlyingNetwork} -> $currentNetwork), scheduling tunnel rebuild"
                    )
                    // Storing the network first stops the next poll from scheduling again for the
                    // same network, and RouteHandoverTask logs this value as its rebuild target.
                    service.underlyingNetwork = currentNetwork
                    // A cancelled earlier job stops if it is still in its 750 ms settle delay.
                    service.reconnectJob?.cancel()
                    service.reconnectJob = service.scope.launch {
                        TransportRebuildTask(
                            service,
                            reason = "watchdog network changed"
                        ).invoke()
                    }
                }
            }
            val loopJob = scope.coroutineContext[Job]
            if (loopJob != null && !loopJob.isActive) return
            delay(7_000L)
        }
    }
}
