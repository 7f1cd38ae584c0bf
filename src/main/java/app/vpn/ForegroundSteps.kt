/*
 * Moves WireGuardVpnService in and out of the foreground. It enters the foreground once the tunnel
 * is ready, and after a failure or a stop it drops the notification and stops the service, either
 * directly or through wrappers that suspend callers can invoke like functions.
 */
package app.vpn

import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import com.selmevia.vpn.WireGuardVpnService

/**
 * Runs on Main once the interface is up: the service posts its foreground notification.
 */
fun notifyVpnReady(service: WireGuardVpnService) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Q on, FOREGROUND_SERVICE_TYPE_MANIFEST uses every type declared for the service in
        // the manifest; older releases lack this overload. Both branches use notification id 1.
        service.startForeground(1, service.buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    } else {
        service.startForeground(1, service.buildNotification())
    }
}

/**
 * The engine refused the config: the attempt is forgotten, as the service's own failure path does.
 */
fun recoverAfterFailure(service: WireGuardVpnService, result: Int) {
    Log.e("WireGuardVpnService", "WireGuard engine refused the config: result=$result")
    // Only the attempt id is cleared; the service stays in the foreground until one of the stop
    // helpers runs.
    service.attemptId = null
}

fun stopServiceAfterFailure(service: WireGuardVpnService) {
    leaveForeground(service)
}

class StopForegroundCoroutine(
    private val service: WireGuardVpnService
) {
    suspend operator fun invoke() {
        leaveForeground(service)
    }
}

class StopForegroundRecoveryCoroutine(
    private val service: WireGuardVpnService
) {
    suspend operator fun invoke(): Int {
        leaveForeground(service)
        // The service has already been told to stop; the value returned is whatever Log.w returns.
        return Log.w("WireGuardVpnService", "=== VPN STOPPED AFTER ERROR ===")
    }
}

/**
 * Leaves foreground, removing the notification, and stops the service.
 */
private fun leaveForeground(service: WireGuardVpnService) {
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
}
