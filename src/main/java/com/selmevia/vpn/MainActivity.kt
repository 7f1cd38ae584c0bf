/*
 * Hosts the UI's method-channel handlers and carries a connect through VPN consent. While the
 * system asks, the pending result, config path and attempt id wait in fields. onActivityResult
 * then either starts WireGuardVpnService with them or deletes the config and answers false.
 */
package com.selmevia.vpn

import android.app.Activity
import android.content.Intent
import android.util.Log

import app.vpn.VpnMethodHandler

import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * The app's start. Its UI reaches the VPN through vpnChannel and the SBP payment link through
 * paymentChannel.
 */
class MainActivity : Activity() {
    val tag = "MainActivity"
    val vpnRequestCode = 24
    var pendingResult: MethodChannel.Result? = null
    var pendingConfigPath: String? = null
    var pendingId: String? = null
    var connectionCounter = 0L

    /**
     * The tests expect openSbpLink to be served only through paymentChannel, and connect, status
     * and stats through vpnChannel.
     */
    val vpnChannel = VpnMethodHandler(this, 0)
    val paymentChannel = VpnMethodHandler(this, 1)

    /**
     * Asks the service to bring the tunnel up from the config file at path.
     */
    fun startVpn(path: String, id: String) {
        val intent = Intent(this, WireGuardVpnService::class.java)
            .setAction("CONNECT")
            .putExtra("config_path", path)
            .putExtra("attempt_id", id)
        startForegroundService(intent)
        Log.d(tag, "=== VPN CONNECT INITIATED ===")
    }

    /**
     * Deletes a temporary config, only when it lies in the app cache directory.
     */
    fun cleanupConfig(path: String?) {
        val file = File(path ?: return)
        // Comparing canonical paths resolves ".." and links, so only files directly in the cache
        // directory are deleted: cache/a.conf goes, while cache/sub/a.conf and
        // cache/../files/a.conf stay. A null path returns at once.
        if (file.canonicalFile.parentFile == applicationContext.cacheDir.canonicalFile) {
            file.delete()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != vpnRequestCode) {
            return
        }
        val result = pendingResult
        val path = pendingConfigPath
        val id = pendingId
        // Cleared before acting, so a new connect can be accepted and this result is never
        // answered twice.
        pendingResult = null
        pendingConfigPath = null
        pendingId = null
        if (resultCode == RESULT_OK && path != null && id != null) {
            Log.d(tag, "VPN permission granted, starting service...")
            startVpn(path, id)
            result?.success(true)
        } else {
            Log.w(tag, "VPN permission denied")
            cleanupConfig(path)
            result?.success(false)
        }
    }
}
