/*
 * Restores an always-on tunnel: it waits for the earlier tunnel job, writes the config off the
 * main thread, then starts the tunnel, and gives up whenever a newer attempt id has replaced this
 * one.
 */
package app.vpn

import android.app.Service
import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun restoreAlwaysOnTunnel(tunnelJob: Job?, service: WireGuardVpnService, attempt: String, startId: Int) {
    tunnelJob?.join()
    if (service.attemptId != attempt) return
    val configPath = try { withContext(Dispatchers.IO) { service.writeAlwaysOnConfig() } } catch (e: Exception) {
        Log.e("WireGuardVpnService", "Always-on protected profile restore failed")
        null
    }
    // The attempt is checked again because the config write may finish after a newer attempt has
    // begun.
    if (configPath == null || service.attemptId != attempt) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf(startId)
        return
    }
    withContext(Dispatchers.IO) { startVpnRoutine(service, attempt, 100L, configPath) }
}
