package app.vpn

import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun startTunnelParams(tunnelJob: Job?, service: WireGuardVpnService, tunnelName: String, configName: String) {
    // Waits for the previous tunnel job. A superseded tunnel name is ignored.
    tunnelJob?.join()
    if (service.attemptId != tunnelName) return
    withContext(Dispatchers.IO) { startVpnRoutine(service, tunnelName, 100L, configName) }
}
