package app.vpn

import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun connectTunnel(tunnelJob: Job?, service: WireGuardVpnService, attempt: String, configPath: String) {
    // Waits for the previous tunnel job. A superseded attempt is ignored.
    tunnelJob?.join()
    if (service.attemptId != attempt) return
    withContext(Dispatchers.IO) { startVpnRoutine(service, attempt, 100L, configPath) }
}
