/*
 * Brings up the VPN tunnel for one start attempt named by a generation string, and drops the work
 * whenever vpnService.attemptId stops matching it. The steps run in order: clear any leftover
 * tunnel and interface, stop the engine and wait stopTimeoutMs, then read and delete the config
 * file in the cache directory. Next it builds a VpnService.Builder from the config's Interface and
 * Peer entries, establishes the interface and passes its fd and the config text to startTunnel.
 * The generation is checked again after the wait, before establish and once the interface exists.
 * The code shares isRunning, vpnInterface, interfaceFd and underlyingNetwork with the service.
 */
package app.vpn

import android.util.Log
import com.selmevia.vpn.WireGuardVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Starts the tunnel for one generation. Each generation check returns early once attemptId
 * has moved on, so a superseded start never publishes an interface.
 */
internal suspend fun startVpnRoutine(
    vpnService: WireGuardVpnService,
    generation: String,
    stopTimeoutMs: Long,
    configPath: String,
) {
    // Deletes the config only when its canonical parent is the app cache directory, so a path
    // elsewhere is never removed; canonicalFile can throw IOException.
    fun deleteProtectedConfig() {
        val file = File(configPath)
        if (file.canonicalFile.parentFile == vpnService.applicationContext.cacheDir.canonicalFile) file.delete()
    }
    if (vpnService.attemptId != generation) return
    Log.i("WireGuardVpnService", "=== STARTING VPN ===")
    Log.d("WireGuardVpnService", "Current state: isRunning=${vpnService.isRunning}, vpnInterface=${vpnService.vpnInterface != null}")

    // Runs only when state shows an earlier tunnel; both steps log failures and go on, so cleanup
    // never aborts the start.
    if (vpnService.isRunning || vpnService.vpnInterface != null) {
        Log.w("WireGuardVpnService", "VPN resources still active, forcing cleanup...")
        try {
            vpnService.stopTunnel()
            Log.d("WireGuardVpnService", "✓ Tunnel stopped")
        } catch (e: Exception) {
            Log.d("WireGuardVpnService", "Tunnel stop: ${e.message}")
        }
        try {
            vpnService.vpnInterface?.close()
            vpnService.vpnInterface = null
            vpnService.interfaceFd = -1
            Log.d("WireGuardVpnService", "✓ Interface closed")
        } catch (e: Exception) {
            Log.d("WireGuardVpnService", "Interface close: ${e.message}")
        }
        vpnService.isRunning = false
        Log.d("WireGuardVpnService", "✓ Cleanup complete")
    }

    // Called on every start, even after the cleanup above; an exception here just means there was
    // nothing to stop.
    try {
        Log.d("WireGuardVpnService", "Safety check: calling stopTunnel()...")
        vpnService.stopTunnel()
        Log.d("WireGuardVpnService", "✓ Safety stop OK (or tunnel was already stopped)")
    } catch (e: Exception) {
        Log.d("WireGuardVpnService", "Safety stop exception: ${e.message} (это нормально если туннель не был запущен)")
    }

    // Gives the engine time to stop, but suspends, so the check below drops this attempt if a
    // newer one began meanwhile.
    delay(stopTimeoutMs)

    if (vpnService.attemptId != generation) return

    try {
        try {
            val configInput = File(configPath)
            // A failed require throws IllegalArgumentException, which the catch below handles like
            // an IO failure.
            require(configInput.canonicalFile.parentFile == vpnService.applicationContext.cacheDir.canonicalFile) {
                "VPN config path escaped app cache directory"
            }
            if (!configInput.isFile) throw IOException("VPN config is unavailable")
            val configText = try {
                configInput.readText()
            } finally {
                // The file is removed right after reading, even if reading failed, so later
                // deleteProtectedConfig calls usually find nothing to delete.
                if (configInput.exists() && !configInput.delete()) {
                    throw IOException("VPN config cleanup failed")
                }
            }
            val shadowsocksState = configText.lineSequence()
                .any { it.trim().equals("# Transport = shadowsocks", ignoreCase = true) }
            Log.i("WireGuardVpnService", "=== Config loaded and temporary file removed ===")

            Log.i("WireGuardVpnService", "=== Creating VPN interface from config ===")
            try {
                vpnService.findBestUnderlyingNetwork()?.let { vpnService.underlyingNetwork = it }
                val builder = vpnService.Builder()
                builder.setSession("Sample VPN")
                require(configText.isNotBlank()) { "VPN config is empty" }
                val addresses = vpnService
                    .parseConfigList(configText, "Interface", "Address")
                    .also { require(it.isNotEmpty()) { "Interface Address is missing" } }
                // parseAddress yields a pair used as address and prefix length.
                addresses.forEach { address ->
                    val cidr = vpnService.parseAddress(address)
                    builder.addAddress(cidr.first, cidr.second)
                }

                vpnService.parseConfigList(configText, "Interface", "DNS").forEach { dns ->
                    builder.addDnsServer(dns)
                }

                val routes = vpnService.parseConfigList(configText, "Peer", "AllowedIPs")
                require(routes.isNotEmpty()) { "Peer AllowedIPs is missing" }
                routes.forEach { route ->
                    val cidr = vpnService.parseAddress(route)
                    builder.addRoute(cidr.first, cidr.second)
                }

                // The returned collection is used only for its size in the log.
                val directApps = vpnService.addDisallowedApps(builder)

                // A value of 1500 stays 1500, 100 becomes 576, 20000 becomes 9000, and a missing
                // or non-numeric value gives 1380.
                val mtu = vpnService.interfaceMtu(configText)?.toIntOrNull()?.coerceIn(576, 9000) ?: 1380
                builder.setMtu(mtu)
                builder.setBlocking(true)

                Log.d(
                    "WireGuardVpnService",
                    "VPN Builder configured: addresses=$addresses, routes=$routes, directApps=${directApps.size}, MTU=$mtu"
                )

                // Last check before establish, so a superseded attempt never creates an interface.
                if (vpnService.attemptId != generation) {
                    deleteProtectedConfig()
                    return
                }

                // On Android, establish returns null when the app is not prepared for VPN or its
                // permission was revoked.
                vpnService.vpnInterface = builder.establish()
                Log.i("WireGuardVpnService", "✓ VPN interface created with routes, fd: ${vpnService.vpnInterface?.fd}")

                if (vpnService.vpnInterface == null) {
                    Log.e("WireGuardVpnService", "Failed to create VPN interface")
                    deleteProtectedConfig()
                    return
                }
                withContext(Dispatchers.Main) { notifyVpnReady(vpnService) }

                Log.d("WireGuardVpnService", "Foreground service started")
                val descriptor = vpnService.vpnInterface!!
                vpnService.interfaceFd = descriptor.fd
                Log.i("WireGuardVpnService", "✓ Using FD: ${vpnService.interfaceFd} (JNI will duplicate it for Go)")

                // The interface already exists here, so a superseded attempt must undo it rather
                // than just return.
                if (vpnService.attemptId != generation) {
                    vpnService.recoverTunnel()
                    vpnService.cleanupVpn()
                    deleteProtectedConfig()
                    return
                }

                Log.i("WireGuardVpnService", "=== Starting WireGuard engine ===")
                Log.d("WireGuardVpnService", "Calling startTunnel() with fd=${vpnService.interfaceFd}")

                val result = vpnService.startTunnel(vpnService.interfaceFd, configText)
                Log.d("WireGuardVpnService", "startTunnel() returned: $result")

                // Any nonzero result is a failure: the interface is closed, recovery runs on the
                // main thread, and after a 3000 ms pause the service is stopped.
                if (result != 0) {
                    Log.e("WireGuardVpnService", "Failed to start WireGuard tunnel: $result")
                    try {
                        vpnService.vpnInterface?.close()
                        vpnService.vpnInterface = null
                        vpnService.interfaceFd = -1
                    } catch (e: Exception) {
                        Log.w("WireGuardVpnService", "Error closing VPN interface after failure: ${e.message}")
                    }
                    withContext(Dispatchers.Main) { recoverAfterFailure(vpnService, result) }
                    delay(3000L)
                    withContext(Dispatchers.Main) { stopServiceAfterFailure(vpnService) }
                    vpnService.cleanupVpn()
                    deleteProtectedConfig()
                    return
                }
                Log.i("WireGuardVpnService", "✓ WireGuard tunnel started successfully")
                try {
                    // A refresh failure is only logged, and the tunnel stays up. A start that a
                    // disconnect superseded stores no profile.
                    synchronized(vpnService.alwaysOnProfileStore) {
                        if (vpnService.attemptId == generation) vpnService.alwaysOnProfileStore.refresh(configText)
                    }
                    Log.d("WireGuardVpnService", "Always-on protected profile refreshed")
                } catch (error: Exception) {
                    Log.e("WireGuardVpnService", "Failed to refresh Always-on protected profile")
                }

                Log.d("WireGuardVpnService", "VPN interface kept open (fd: ${vpnService.vpnInterface?.fd})")
                Log.i("WireGuardVpnService", "✓ Routes configured: $routes")
                Log.i("WireGuardVpnService", "✓ MTU: $mtu")
                Log.i("WireGuardVpnService", "✓ VPN is ready for traffic")

                // Set only after startTunnel returned 0 and the profile step ran.
                vpnService.isRunning = true
                try {
                    val network = vpnService.underlyingNetwork
                    // Passing null tells Android the VPN follows the system default network.
                    vpnService.setUnderlyingNetworks(network?.let { arrayOf(it) })
                } catch (e: Exception) {
                    Log.w("WireGuardVpnService", "Unable to publish initial underlying VPN network", e)
                }
                Log.d("WireGuardVpnService", "VPN tunnel started successfully")

            } catch (e: Exception) {
                Log.e("WireGuardVpnService", "Error creating VPN interface: ${e.message}", e)
                e.printStackTrace()
                vpnService.recoverTunnel()
            }
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error starting VPN: ${e.message}", e)
            e.printStackTrace()
            vpnService.recoverTunnel()
        }
    } catch (e: Throwable) {
        vpnService.cleanupVpn()
        try {
            deleteProtectedConfig()
        } catch (cleanupError: Exception) {
            // Best-effort removal of the temporary config.
        }
        throw e
    }
    vpnService.cleanupVpn()
    try {
        deleteProtectedConfig()
    } catch (cleanupError: Exception) {
        // Best-effort removal of the temporary config.
    }
}
