/*
 * Runs the VPN as an Android VpnService. Start intents drive connect, always-on restore,
 * disconnect and recheck, and each hands its work to coroutines on a main-thread scope. Those
 * coroutines share the attempt token, the running flag and the tunnel descriptor. Native methods
 * from two libraries start, stop and reconnect the tunnel engine. A network callback tracks
 * non-VPN internet networks, publishes the best one as the underlying network and forces a
 * reconnect when a running tunnel changes path. The Always-on profile is stored encrypted and
 * decrypted into a private cache file on demand, and teardown stops the engine before closing the
 * interface and leaving the foreground.
 */
package com.selmevia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import app.profile.AlwaysOnProfileStore
import app.vpn.NetworkWatchdogTask
import app.vpn.PolicyUpdater
import app.vpn.TrustedAppPackages
import app.vpn.connectTunnel
import app.vpn.restoreAlwaysOnTunnel

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * WireGuard VPN Service
 *
 * Handles VPN lifecycle and tunnel management.
 */
class WireGuardVpnService : VpnService() {

    companion object {
        /**
         * Holds the live service from onCreate until onDestroy, giving other code a reference to
         * it; it is null whenever no service object exists.
         */
        var instance: WireGuardVpnService? = null

        /**
         * Actions and extras read by onStartCommand: CONNECT carries a config file path and an
         * attempt token, and a CONNECT without a path is rejected.
         */
        private const val CONNECT_ACTION = "CONNECT"
        private const val CONNECT_CONFIG_PATH_EXTRA = "config_path"
        private const val CONNECT_ATTEMPT_EXTRA = "attempt_id"
        private const val DISCONNECT_ACTION = "DISCONNECT"
        private const val RECHECK_ACTION = "RECHECK"
        /**
         * Channel used by buildNotification; onCreate creates it on Android 8 and later.
         */
        private const val CHANNEL_ID = "ne45_vpn"

        /**
         * Loads the engine library, then the wrapper, when the class is first initialized, so the
         * external methods below have their symbols before any use. A load failure is logged and
         * rethrown, so the service class fails to initialize instead of running without native
         * code.
         */
        init {
            try {
                Log.d("WireGuardVpnService", "Loading libwgengine.so (WireGuard Go Engine with weak symbols)...")
                System.loadLibrary("wgengine")
                Log.d("WireGuardVpnService", "libwgengine.so loaded successfully ✓")

                Log.d("WireGuardVpnService", "Loading libne45vpn.so (JNI Wrapper with Socket Protection)...")
                System.loadLibrary("ne45vpn")
                Log.d("WireGuardVpnService", "libne45vpn.so loaded successfully ✓")
                Log.d("WireGuardVpnService", "✓ All native libraries initialized, Socket Protection active")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("WireGuardVpnService", "Failed to load native library: ${e.message}", e)
                e.printStackTrace()
                throw e
            } catch (e: Exception) {
                Log.e("WireGuardVpnService", "Unexpected error loading native libraries: ${e.message}", e)
                e.printStackTrace()
                throw e
            }
        }
    }

    // Native methods for WireGuard (JNI Wrapper with Socket Protection)
    external fun startTunnel(fd: Int, config: String): Int
    /**
     * Native calls return an int status; the code shown only logs or ignores the results of
     * stopTunnel and forceReconnect.
     */
    external fun stopTunnel(): Int
    external fun forceReconnect(): Int

    // JNI Wrapper lifecycle
    private external fun nativeInit()
    /**
     * nativeInit runs in onCreate, and nativeDestroy runs in onDestroy after the tunnel is
     * stopped.
     */
    private external fun nativeDestroy()

    // Internal state
    @Volatile var isRunning = false
    /**
     * The established tun descriptor; interfaceFd mirrors its fd and is reset to -1 whenever this
     * is set to null.
     */
    var vpnInterface: ParcelFileDescriptor? = null
    /**
     * True while a reconnect coroutine from selectUnderlying runs; isTunnelActive uses it to keep
     * reporting active during that gap.
     */
    @Volatile var reconnecting = false
    /**
     * Token of the current start, either the CONNECT extra or "always-on-" plus the current time;
     * DISCONNECT sets it to null, and RECHECK is ignored while it is null.
     */
    @Volatile var attemptId: String? = null
    var interfaceFd = -1
    /**
     * Job of the latest connect or always-on restore; each new start cancels it and passes it to
     * the next start, and DISCONNECT waits for it before shutting down.
     */
    var alwaysOnJob: Job? = null
    var reconnectJob: Job? = null
    private var watchdogJob: Job? = null
    /**
     * Defaults to the main thread; the supervisor keeps one failed child from cancelling the
     * others, and onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    val mutex = Mutex()
    lateinit var alwaysOnProfileStore: AlwaysOnProfileStore
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Networks reported by the callback with their latest capabilities, changed only on the main
     * thread; arrival order is kept, so maxByOrNull picks the earliest-reported network on a score
     * tie.
     */
    private val networks = LinkedHashMap<Network, NetworkCapabilities>()
    var underlyingNetwork: Network? = null
    /**
     * Set when a running tunnel lost its last underlying network and null was published, so the
     * next network that appears counts as a path change even though the previous choice is null.
     */
    private var underlyingPublished = false
    /**
     * Callbacks arrive on a ConnectivityManager thread; each hops onto the main scope so networks
     * and underlyingNetwork are only touched from one thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            scope.launch {
                networks[network] = networkCapabilities
                selectUnderlying("capabilities changed")
            }
        }

        override fun onLost(network: Network) {
            scope.launch {
                networks.remove(network)
                selectUnderlying("lost network")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so the jobs started below can already reach the service through it.
        instance = this
        alwaysOnProfileStore = AlwaysOnProfileStore(applicationContext)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // Only networks with internet access that are not VPNs qualify, so the tunnel is never
        // chosen as its own underlying network.
        val underlyingRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivityManager.registerNetworkCallback(
            underlyingRequest,
            networkCallback,
        )

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge and no sound keeps the ongoing notification quiet.
            val channel = NotificationChannel(CHANNEL_ID, "NE45 Space VPN", NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            channel.setSound(null, null)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        watchdogJob?.cancel()
        watchdogJob = scope.launch(Dispatchers.IO) {
            // Seeds the choice from networks already up, before the callback has reported any. It
            // is made on Main, where the callback chooses, so a newer choice is never overwritten.
            withContext(Dispatchers.Main) { underlyingNetwork = findBestUnderlyingNetwork() }
            // The watchdog task runs inside this IO job, which onDestroy cancels.
            NetworkWatchdogTask(this@WireGuardVpnService)(this)
        }

        // Initialize JNI Wrapper (loads Go symbols and sets up Socket Protection)
        try {
            // A failure here is only logged, and the service is still created.
            nativeInit()
            Log.d("WireGuardVpnService", "✓ JNI Socket Protection bridge initialized")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Failed to initialize JNI bridge: ${e.message}", e)
        }

        Log.d("WireGuardVpnService", "VPN Service created with custom WireGuard engine")
    }

    override fun onDestroy() {
        Log.i("WireGuardVpnService", "=== VPN SERVICE DESTROY ===")
        Log.d("WireGuardVpnService", "Current state: isRunning=$isRunning, vpnInterface=${vpnInterface != null}")

        // Cleared first, so coroutines reading the volatile flag stop treating the tunnel as up
        // while it is torn down.
        isRunning = false

        // Stop tunnel first
        try {
            Log.d("WireGuardVpnService", "Stopping WireGuard tunnel...")
            // The engine is stopped before its interface is closed and before the wrapper is
            // destroyed below.
            stopTunnel()
            Log.d("WireGuardVpnService", "✓ WireGuard tunnel stopped")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error stopping tunnel in onDestroy: ${e.message}", e)
        }

        // Close VPN interface
        try {
            Log.d("WireGuardVpnService", "Closing VPN interface...")
            vpnInterface?.close()
            vpnInterface = null
            interfaceFd = -1
            Log.d("WireGuardVpnService", "✓ VPN interface closed")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error closing VPN interface in onDestroy: ${e.message}", e)
        }

        // Stop foreground service
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
            Log.d("WireGuardVpnService", "✓ Foreground stopped")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error stopping foreground in onDestroy: ${e.message}", e)
        }

        // Cleanup JNI wrapper
        try {
            nativeDestroy()
            Log.d("WireGuardVpnService", "✓ JNI Socket Protection bridge cleaned up")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Failed to cleanup JNI bridge: ${e.message}", e)
        }

        // Jobs and network state are cleared after native cleanup; cancelling the scope afterwards
        // also ends any remaining connect, restore or disconnect coroutine.
        reconnectJob?.cancel()
        watchdogJob?.cancel()
        reconnecting = false
        networks.clear()
        underlyingNetwork = null
        underlyingPublished = false
        try {
            // The check covers an onCreate that failed before the manager was assigned;
            // unregistering a callback that is not registered throws, so errors here are ignored.
            if (::connectivityManager.isInitialized) {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
        } catch (e: Exception) {
        }
        scope.cancel()
        instance = null
        super.onDestroy()
        Log.i("WireGuardVpnService", "=== SERVICE DESTROYED COMPLETELY ===")
    }

    override fun onRevoke() {
        Log.i("WireGuardVpnService", "=== VPN REVOKED BY SYSTEM/USER ===")
        Log.d("WireGuardVpnService", "Current state: isRunning=$isRunning, vpnInterface=${vpnInterface != null}")

        try {
            // Deleting the stored profile under the store's lock, the same lock
            // writeAlwaysOnConfig reads under, means a later always-on start finds no profile and
            // stops itself.
            val store = alwaysOnProfileStore
            synchronized(store) {
                store.profileFile.delete()
            }
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Failed to clear Always-on protected profile after revoke")
        }

        // No tunnel is running and no interface is held, so there is nothing to tear down and the
        // service just stops.
        if (!isRunning && vpnInterface == null) {
            Log.d("WireGuardVpnService", "VPN already stopped, skipping cleanup")
            super.onRevoke()
            stopSelf()
            return
        }

        isRunning = false

        // Stop WireGuard tunnel
        try {
            Log.d("WireGuardVpnService", "Stopping WireGuard tunnel (system revoke)...")
            stopTunnel()
            Log.d("WireGuardVpnService", "✓ WireGuard tunnel stopped")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error stopping tunnel on revoke: ${e.message}", e)
        }

        // Close VPN interface
        try {
            // The fields are reset only when an interface was actually held.
            vpnInterface?.let {
                Log.d("WireGuardVpnService", "Closing VPN interface (system revoke)...")
                it.close()
                vpnInterface = null
                interfaceFd = -1
                Log.d("WireGuardVpnService", "✓ VPN interface closed")
            }
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error closing VPN interface on revoke: ${e.message}", e)
        }

        // Stop foreground service
        try {
            Log.d("WireGuardVpnService", "Stopping foreground service...")
            stopForeground(STOP_FOREGROUND_REMOVE)
            Log.d("WireGuardVpnService", "✓ Foreground stopped")
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error stopping foreground on revoke: ${e.message}", e)
        }

        Log.i("WireGuardVpnService", "=== VPN REVOKE CLEANUP COMPLETE ===")

        super.onRevoke()
        stopSelf()

        Log.d("WireGuardVpnService", "Service stopped after revoke")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted the service after START_STICKY; it is treated
        // as an always-on start so the stored profile is restored.
        val startIntent = intent ?: Intent(this, WireGuardVpnService::class.java).setAction(
            SERVICE_INTERFACE,
        )
        if (intent == null) {
            Log.w("WireGuardVpnService", "Service restarted with null intent — restoring protected profile")
        }

        when (startIntent.action) {
            // SERVICE_INTERFACE is the action the system uses when it starts the VPN itself, as
            // for always-on; the null-intent restart above takes this branch too.
            SERVICE_INTERFACE -> {
                if (isRunning) {
                    Log.d("WireGuardVpnService", "Always-on start ignored: tunnel is already running")
                    return START_STICKY
                }
                // With no stored profile there is nothing to restore; only this start id is
                // stopped, and the service is not restarted.
                if (!alwaysOnProfileStore.profileFile.baseFile.isFile) {
                    Log.w("WireGuardVpnService", "Always-on start deferred: protected profile is unavailable")
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // The previous start is cancelled, then handed to restoreAlwaysOnTunnel together
                // with the new token and start id.
                val restorePrevious = alwaysOnJob
                restorePrevious?.cancel()
                // The token is "always-on-" followed by the current epoch milliseconds, so each
                // restore gets its own attemptId.
                val restoreAttempt = "always-on-${System.currentTimeMillis()}"
                attemptId = restoreAttempt
                // The service enters the foreground before the coroutine is launched, so it is
                // already in the foreground when this call returns; from Android 10 the type is
                // taken from the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
                } else {
                    startForeground(1, buildNotification())
                }
                Log.d("WireGuardVpnService", "Always-on foreground service started")
                alwaysOnJob = scope.launch {
                    restoreAlwaysOnTunnel(restorePrevious, this@WireGuardVpnService, restoreAttempt, startId)
                }
                return START_STICKY
            }
            CONNECT_ACTION -> {
                val path = startIntent.getStringExtra(CONNECT_CONFIG_PATH_EXTRA)
                // A missing attempt token becomes "unknown"; only a missing or blank config path
                // is rejected.
                val attempt = startIntent.getStringExtra(CONNECT_ATTEMPT_EXTRA) ?: "unknown"
                if (path.isNullOrBlank()) {
                    Log.e("WireGuardVpnService", "CONNECT rejected: missing config")
                    stopSelf(startId)
                    return START_NOT_STICKY
                }

                // As in the always-on branch, the previous start is cancelled and passed on, and
                // attemptId is replaced before the new start runs.
                val prev = alwaysOnJob
                prev?.cancel()
                attemptId = attempt

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
                } else {
                    startForeground(1, buildNotification())
                }
                Log.d("WireGuardVpnService", "Foreground service started immediately")

                alwaysOnJob = scope.launch {
                    connectTunnel(prev, this@WireGuardVpnService, attempt, path)
                }
                return START_STICKY
            }
            DISCONNECT_ACTION -> {
                Log.d("WireGuardVpnService", "=== DISCONNECT ACTION RECEIVED ===")
                // Cleared before the profile is deleted, so a start still running stores no profile.
                attemptId = null
                try {
                    val store = alwaysOnProfileStore
                    synchronized(store) {
                        store.profileFile.delete()
                    }
                } catch (e: Exception) {
                    Log.e("WireGuardVpnService", "Failed to clear Always-on protected profile")
                }
                // A pending path-change reconnect is cancelled so it cannot reconnect after
                // shutdown.
                reconnectJob?.cancel()
                reconnectJob = null
                reconnecting = false
                val startJob = alwaysOnJob
                startJob?.cancel()
                // The coroutine waits for the cancelled start, stops the tunnel and polls up to 2
                // s for the interface to vanish. It then leaves the foreground and stops the
                // service, even if the poll timed out.
                scope.launch {
                    // A start inside a blocking setup call ends only later; the shutdown waits for it.
                    startJob?.join()
                    shutdownTunnel()
                    if (!waitForTunnelInterfaceGone(2_000L)) {
                        Log.w("WireGuardVpnService", "Tunnel interface still present after disconnect")
                    }
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                Log.d("WireGuardVpnService", "=== DISCONNECT initiated (async) ===")
                return START_NOT_STICKY
            }

            RECHECK_ACTION -> {
                // A recheck needs a running tunnel with a live attempt; otherwise it does nothing.
                if (!isRunning || attemptId == null) {
                    return START_STICKY
                }
                // The native reconnect runs on IO, so the main thread is not blocked.
                scope.launch(Dispatchers.IO) {
                    forceReconnect()
                }
                return START_STICKY
            }

            else -> return START_STICKY
        }
    }

    private suspend fun establishTunnel(configPath: String): Boolean = withContext(Dispatchers.IO) {
        try {
            if (isRunning || vpnInterface != null) shutdownTunnel()
            val config = File(configPath).readText()
            val builder = Builder().setSession("NE45 Space VPN")
            interfaceMtu(config)?.toIntOrNull()?.let { builder.setMtu(it) }
            parseConfigList(config, "Interface", "Address").map { parseAddress(it) }.forEach { (address, prefix) ->
                builder.addAddress(address, prefix)
            }
            parseConfigList(config, "Peer", "AllowedIPs").map { parseAddress(it) }.forEach { (address, prefix) ->
                builder.addRoute(address, prefix)
            }
            parseConfigList(config, "Interface", "DNS").forEach { resolver -> builder.addDnsServer(resolver) }
            addDisallowedApps(builder)
            underlyingNetwork?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
            val tunnel = builder.establish() ?: return@withContext false
            vpnInterface = tunnel
            interfaceFd = tunnel.fd
            if (startTunnel(tunnel.fd, config) < 0) {
                tunnel.close()
                vpnInterface = null
                interfaceFd = -1
                return@withContext false
            }
            isRunning = true
            true
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Failed to start tunnel: ${e.message}", e)
            false
        }
    }

    /**
     * Clears isRunning before stopping the engine, then closes the interface even if the native
     * stop throws; it runs on IO, so callers on the main thread suspend rather than block.
     */
    suspend fun shutdownTunnel() = withContext(Dispatchers.IO) {
        isRunning = false
        try {
            stopTunnel()
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error stopping tunnel: ${e.message}", e)
        }
        closeVpnInterface()
    }

    /**
     * After a failed or stale start: stops the native engine, ignoring its error, and marks the
     * tunnel as not running.
     */
    fun recoverTunnel() {
        // Runs the native stop directly on the caller's thread; its result is only logged.
        val result = stopTunnel()
        Log.d("WireGuardVpnService", "Recovery stop returned: $result")
        isRunning = false
    }

    /**
     * Ends every start, success included: a running tunnel is left alone, otherwise a leftover
     * interface is closed and forgotten.
     */
    fun cleanupVpn() {
        // A running tunnel still owns its interface, so the interface must not be closed here.
        if (isRunning) {
            return
        }
        closeVpnInterface()
    }

    private fun closeVpnInterface() {
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Error closing VPN interface: ${e.message}", e)
        }
        // The fields are reset even if close throws, so the service never keeps a descriptor it
        // tried to close.
        vpnInterface = null
        interfaceFd = -1
    }

    /**
     * Waits until no "tun" or "ne45" interface is left; returns false on timeout.
     */
    suspend fun waitForTunnelInterfaceGone(timeoutMillis: Long): Boolean {
        // Polls every 200 ms until the deadline, so 2000 ms gives about ten checks. An enumeration
        // error counts as no interface present and returns true. Any interface whose name starts
        // with either prefix counts as present, not only this service's.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val present = try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                interfaces != null && Collections.list(interfaces).any {
                    val name = it.name
                    name.startsWith("tun") || name.startsWith("ne45")
                }
            } catch (e: Exception) {
                false
            }
            if (!present) {
                return true
            }
            delay(200L)
        }
        return false
    }

    /**
     * Decrypts the protected Always-on profile into a private cache file and returns its path.
     */
    fun writeAlwaysOnConfig(): String? {
        val store = alwaysOnProfileStore
        // The read happens under the store's lock, so onRevoke or DISCONNECT cannot delete the
        // profile midway; returning null from inside the lock means no profile exists, while every
        // other failure throws.
        val config = synchronized(store) {
            val baseFile = store.profileFile.baseFile
            if (!baseFile.isFile) {
                return null
            }
            val bytes = baseFile.readBytes()
            // The file size is bounded before any parsing, so an oversized or too-short file is
            // rejected before its fields are read.
            require(bytes.size in 7 until 65601) { "Encrypted VPN profile size is invalid" }
            // Reads this layout: one version byte that must be 1, one IV length byte from 12 to
            // 16, a big-endian 4-byte ciphertext length, the IV, then the ciphertext with its tag.
            val plain = DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
                require(stream.readUnsignedByte() == 1) { "Encrypted VPN profile version is unsupported" }
                val ivLength = stream.readUnsignedByte()
                require(ivLength in 12 until 17) { "Encrypted VPN profile IV is invalid" }
                val length = stream.readInt()
                // The declared length must equal exactly what remains after the IV. For example, a
                // 60-byte file with a 12-byte IV leaves 54 bytes after the 6 header bytes, so
                // length must be 42.
                require(length > 0 && length == stream.available() - ivLength) {
                    "Encrypted VPN profile length is invalid"
                }
                val iv = ByteArray(ivLength)
                stream.readFully(iv)
                val cipherText = ByteArray(length)
                stream.readFully(cipherText)
                require(stream.available() == 0) { "Encrypted VPN profile has trailing data" }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // GCM is used with a 128-bit tag; doFinal throws if the tag does not verify, so
                // altered bytes or another key give an exception rather than text.
                cipher.init(Cipher.DECRYPT_MODE, AlwaysOnProfileStore.secretKey(), GCMParameterSpec(128, iv))
                cipher.doFinal(cipherText)
            }
            // The plaintext must be 1 to 65536 bytes and is decoded as UTF-8.
            require(plain.isNotEmpty() && plain.size <= 65536) { "Decrypted VPN profile size is invalid" }
            String(plain, Charsets.UTF_8)
        }
        // Each call creates a new, uniquely named file in the private cache directory, and the
        // caller receives its path.
        val file = File.createTempFile("ne45-wg-always-on-", ".conf", applicationContext.cacheDir)
        try {
            // The canonical parent must be the canonical cache directory, so a path that resolves
            // elsewhere is rejected before any write.
            require(file.canonicalFile.parentFile == applicationContext.cacheDir.canonicalFile) {
                "Always-on VPN config path escaped app cache directory"
            }
            file.writeText(config)
            // Read and write are first removed for everyone, then granted back to the owner only.
            file.setReadable(false, false)
            file.setReadable(true, true)
            file.setWritable(false, false)
            file.setWritable(true, true)
            return file.canonicalPath
        } catch (e: Exception) {
            // On any failure the file is removed and the error rethrown, so no partial config is
            // left behind.
            file.delete()
            throw e
        }
    }

    fun addDisallowedApps(builder: VpnService.Builder): List<String> {
        val disallowed = ArrayList<String>()
        // The policy refresh runs in the background and the read below does not wait for it, so
        // this start uses whatever envelope is already stored.
        scope.launch(Dispatchers.IO) {
            PolicyUpdater.refreshPolicy(applicationContext)
        }
        val packages: List<String> = try {
            val envelope = applicationContext.getSharedPreferences("ne45_bypass_policy", MODE_PRIVATE)
                .getString("envelope", "")!!
            // Any exception from reading or parsing the stored envelope falls back to the built-in
            // package list; the pair holds the policy version and its package names.
            val policy = PolicyUpdater.parseEnvelope(envelope)
            Log.i("NE45Policy", "Using verified policy version=${policy.first}, packages=${policy.second.size}")
            policy.second
        } catch (e: Exception) {
            TrustedAppPackages.packages
        }
        for (packageName in packages) {
            // Packages that are not installed throw NameNotFoundException and are skipped, so the
            // returned list holds only the names the builder accepted.
            try {
                builder.addDisallowedApplication(packageName)
                disallowed.add(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        return disallowed
    }

    fun findBestUnderlyingNetwork(): Network? {
        // Uses the same qualification as the callback request and the same score as
        // selectUnderlying, but queries the current networks directly instead of the callback's
        // map.
        return connectivityManager.allNetworks.mapNotNull { network ->
            connectivityManager.getNetworkCapabilities(network)
                ?.takeIf {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }
                ?.let { Pair(network, it) }
        }.maxByOrNull { transportScore(it.second) }?.first
    }

    private fun selectUnderlying(reason: String) {
        // Picks the highest-scoring reported network, or null when none is left.
        val next = networks.maxByOrNull { transportScore(it.value) }?.key
        val previous = underlyingNetwork
        if (next == previous) {
            return
        }

        underlyingNetwork = next
        // A reconnect is needed only when a running tunnel moves onto a network away from a
        // previous one, or after a loss that was published. Example: losing Wi-Fi while running
        // gives previous=Wi-Fi and next=null, which sets the flag without reconnecting. When
        // cellular then appears, previous is null but the flag is set, so it reconnects; the first
        // network at start-up does not.
        val discontinuity = next != null && isRunning && (
            previous != null || underlyingPublished
            )
        try {
            // Assigned before publishing, so it holds even if setUnderlyingNetworks throws.
            underlyingPublished = next == null && previous != null && isRunning
            // Passing null lets the system use its default network instead of a specific one.
            setUnderlyingNetworks(next?.let { arrayOf(it) })
        } catch (e: Exception) {
            Log.w("WireGuardVpnService", "Unable to publish the underlying VPN network", e)
        }
        if (discontinuity) {
            underlyingPublished = false
            val detailed = "$reason: $previous -> $next"
            // A newer change cancels any reconnect still in progress, so only the latest path
            // change reconnects.
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                // reconnecting is set and cleared on the main thread, around the native call that
                // runs on IO.
                reconnecting = true
                Log.i("WireGuardVpnService", "Reconnecting tunnel after $detailed")
                withContext(Dispatchers.IO) { forceReconnect() }
                reconnecting = false
            }
        }
    }

    fun parseConfigList(config: String, section: String, key: String): List<String> {
        val value = parseConfigValue(config, section, key) ?: return emptyList()
        return value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Returns the raw MTU text, or null when the Interface section has no MTU key.
     */
    fun interfaceMtu(config: String): String? = parseConfigValue(config, "Interface", "MTU")

    /**
     * Splits "address/prefix"; without a prefix a host route is assumed.
     */
    fun parseAddress(value: String): Pair<String, Int> {
        val parts = value.split("/")
        if (parts.size == 2) {
            return Pair(parts[0], parts[1].toIntOrNull() ?: 32)
        }
        return Pair(value, if (value.contains(':')) 128 else 32)
    }

    private fun parseConfigValue(config: String, section: String, key: String): String? {
        // Section headers switch matching case-insensitively, keys compare case-insensitively, and
        // the value is everything after the first '=', trimmed. Only the first match across
        // same-named sections is returned, so later repeated sections are not read.
        var inSection = false
        for (line in config.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                inSection = trimmed.equals("[$section]", ignoreCase = true)
                continue
            }
            if (inSection && trimmed.substringBefore('=').trim().equals(key, ignoreCase = true)) {
                val parts = trimmed.split("=", limit = 2)
                if (parts.size == 2) {
                    return parts[1].trim()
                }
            }
        }
        return null
    }

    private fun transportScore(capabilities: NetworkCapabilities): Int {
        // Validation dominates: validated Wi-Fi scores 130, validated cellular 120 and unvalidated
        // Wi-Fi only 30. A network with several transports gets the first match in Wi-Fi,
        // Ethernet, cellular order.
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 25
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
            else -> 10
        }
        return validated + transport
    }

    override fun protect(socket: Int): Boolean {
        // Returns the platform result unchanged; the override only adds logging.
        val result = super.protect(socket)
        if (result) {
            Log.d("WireGuardVpnService", "Socket protected: fd=$socket")
        } else {
            Log.w("WireGuardVpnService", "Failed to protect socket: fd=$socket")
        }
        return result
    }

    /**
     * Get tunnel statistics (bytes received and sent)
     * Returns Pair(bytesReceived, bytesSent)
     */
    fun getTrafficStats(): Pair<Long, Long> {
        // Zeros are returned while no tunnel runs.
        if (!isRunning) {
            return Pair(0L, 0L)
        }

        try {
            // These are cumulative counters for this app's UID, so they cover all of the app's
            // traffic, not only the tunnel's.
            val rx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
            val tx = TrafficStats.getUidTxBytes(android.os.Process.myUid())
            Log.d("WireGuardVpnService", "TrafficStats: rx=$rx tx=$tx")

            // TrafficStats returns UNSUPPORTED (-1) if not supported by kernel/libs
            return Pair(
                if (rx == TrafficStats.UNSUPPORTED.toLong()) 0L else rx,
                if (tx == TrafficStats.UNSUPPORTED.toLong()) 0L else tx,
            )
        } catch (e: Exception) {
            Log.e("WireGuardVpnService", "Failed to read TrafficStats: ${e.message}", e)
            return Pair(0L, 0L)
        }
    }

    /**
     * Check if tunnel is active
     */
    fun isTunnelActive(): Boolean = isRunning || (reconnecting && attemptId != null)

    fun buildNotification(): Notification {
        // A tap reopens MainActivity in a fresh task, clearing any existing one.
        val intent = Intent(this, MainActivity::class.java).also {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one immutable pending intent across calls
        // and refreshes it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification is ongoing and low priority, matching the channel; onStartCommand posts
        // it under id 1.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("NE45 Space VPN")
            .setContentText("Защита подключена")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
