/*
 * Answers Flutter method-channel calls in one of two modes fixed at construction: mode 0 serves
 * VPN control, status, traffic and device-info calls, and any other mode serves only the SBP
 * payment-link call. A connect writes the config text to an owner-only file in the cache
 * directory. It then either starts the tunnel through the activity or, when the system still needs
 * VPN consent, parks the channel result, config path and connection id in fields on the activity.
 * Disconnect clears that parked state and sends a DISCONNECT action to the service, while status
 * and stats read the service's static instance.
 */
package app.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.selmevia.vpn.MainActivity
import com.selmevia.vpn.WireGuardVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * One instance serves one set of methods chosen by mode. The activity supplies the log tag, the
 * consent request code, the connection counter and the shared pending-connect fields that connect
 * and disconnect both read and write.
 */
class VpnMethodHandler(
    val activity: MainActivity,
    val mode: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Mode 0 serves the VPN calls, any other mode serves the SBP payment link call
        if (mode != 0) {
            when (call.method) {
                "openSbpLink" -> {
                    // A missing url falls through to the INVALID_ARGUMENT reply in the outer else
                    // branch.
                    val url: String? = call.argument("url")
                    if (url != null) {
                        try {
                            Log.d(activity.tag, "openSbpLink called with URL: $url")
                            // Uri.parse does not validate, so a malformed string still yields a
                            // Uri and only shows up later as an empty handler list or a start
                            // failure.
                            val uri: Uri = Uri.parse(url)

                            // List of known bank packages
                            val bankPackages: List<String> = listOf(
                                "ru.sberbankmobile",           // СберБанк
                                "com.idamob.tinkoff.android",  // Т‑Банк
                                "ru.vtb24.mobilebanking.android", // ВТБ Онлайн
                                "ru.alfabank.mobile.android",  // Альфа‑Банк
                                "ru.raiffeisennews",           // Райффайзенбанк
                            )

                            // The package manager is used twice below: to list the activities that
                            // resolve the link and to get a launch intent for the fallback
                            // package.
                            val pm: PackageManager = activity.getPackageManager()

                            // View intent for the SBP link
                            val intent2 = Intent("android.intent.action.VIEW", uri).apply {
                                addCategory(Intent.CATEGORY_DEFAULT)
                                addCategory(Intent.CATEGORY_BROWSABLE)
                                // The copies made for each bank keep this flag, the categories and
                                // the link data, because Intent(intent2) copies them before
                                // setPackage narrows the target.
                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }

                            // All apps that can handle this link
                            val allHandlers: List<ResolveInfo> =
                                pm.queryIntentActivities(intent2, 0)

                            // A false reply means no app could take the link, so the Dart caller
                            // has to handle the link itself; a true reply means an activity was
                            // started.
                            if (allHandlers.isEmpty()) {
                                Log.d(activity.tag, "No apps can handle SBP link at all → returning fallback")
                                result.success(false)
                            } else {
                                // Filter for ONLY bank apps
                                val bankHandlers = allHandlers.filter {
                                    // Matching is on the exact package name. For example, if only
                                    // a browser resolves the link, bankHandlers is empty and the
                                    // fallback branch below runs.
                                    bankPackages.contains(it.activityInfo.packageName)
                                }

                                // Create bank-specific intents
                                val bankIntents: List<Intent> = bankHandlers.map { ri ->
                                    Intent(intent2).setPackage(ri.activityInfo.packageName)
                                }

                                // Both package lists exist only for the log line below.
                                val allPackages: List<String> =
                                    allHandlers.map { it.activityInfo.packageName }
                                val bankPackageNames: List<String?> =
                                    bankIntents.map { it.getPackage() }

                                Log.d(activity.tag, "All handlers: $allPackages, bank handlers: $bankPackageNames")

                                // With handlers present but none from the bank list, the link
                                // itself is not opened. Instead a fixed package, which is also
                                // first in bankPackages, is started at its main screen if
                                // installed.
                                if (bankIntents.isEmpty()) {
                                    // Try to launch SberBank directly as fallback
                                    try {
                                        val sberbankPackage = "ru.sberbankmobile"
                                        val launchIntent =
                                            pm.getLaunchIntentForPackage(sberbankPackage)
                                        if (launchIntent != null) {
                                            Log.d(activity.tag, "Launching SberBank app as fallback")
                                            activity.startActivity(launchIntent)
                                            result.success(true)
                                            // The return skips the result.success(false) after the
                                            // catch.
                                            return
                                        }
                                    } catch (e: Exception) {
                                        Log.w(activity.tag, "Failed to launch SberBank app fallback: ${e.message}")
                                    }
                                    Log.d(activity.tag, "No BANK apps (including SberBank) can handle SBP link → returning fallback")
                                    result.success(false)
                                } else if (bankIntents.size == 1) {
                                    // Only one bank app can handle it - open directly
                                    activity.startActivity(bankIntents.first())
                                    result.success(true)
                                } else {
                                    // Multiple bank apps → show chooser with INITIAL_INTENTS
                                    val intent3 = Intent.createChooser(
                                        bankIntents.first(),
                                        "Выберите приложение для перевода"
                                    ).apply {
                                        // The chooser's target intent is tied to the first bank's
                                        // package, so the other banks reach the chooser only
                                        // through this extra.
                                        putExtra(
                                            Intent.EXTRA_INITIAL_INTENTS,
                                            bankIntents.toTypedArray()
                                        )
                                    }
                                    activity.startActivity(intent3)
                                    result.success(true)
                                }
                            }
                        } catch (e: Exception) {
                            // Errors from parsing, querying or starting an activity, such as a
                            // missing activity, become OPEN_ERROR. Every success path answers the
                            // result only after its startActivity call, so each result is answered
                            // once.
                            Log.e(activity.tag, "openSbpLink error: ${e.message}", e)
                            result.error("OPEN_ERROR", e.message, null)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "URL is required", null)
                    }
                }

                else -> result.notImplemented()
            }
            // Without this return a non-zero-mode handler would fall into the VPN switch below and
            // answer the same result twice.
            return
        }
        when (call.method) {
            "isWireguardInstalled" -> {
                // The reply is true in every case. No package lookup is made.
                Log.d(this.activity.tag, "isWireguardInstalled called, returning true (built-in)")
                result.success(true)
            }

            "openVpnSettings" -> {
                try {
                    // If no activity handles this first action, startActivity throws, and the
                    // second action is tried.
                    this.activity.startActivity(Intent("android.net.Vpn.SETTINGS"))
                } catch (e: Exception) {
                    try {
                        this.activity.startActivity(Intent("android.settings.VPN_SETTINGS"))
                    } catch (e2: Exception) {
                        Log.e(this.activity.tag, "Cannot open VPN settings", e2)
                    }
                }
                // Failures are only logged, so the caller gets true even when neither settings
                // screen opened.
                result.success(true)
            }

            "connect" -> {
                val config: String? = call.argument("config")
                if (config == null) {
                    result.error("INVALID_ARGUMENT", "Config is required", null)
                } else if (this.activity.pendingResult != null) {
                    result.error("CONNECT_IN_PROGRESS", "A VPN connection attempt is already waiting for permission", null)
                } else {
                    // The counter grows on every accepted attempt, failed ones included. For
                    // example, with the counter at 4, the id is the current millisecond count, a
                    // dash and 5.
                    val id: Long = activity.connectionCounter + 1
                    activity.connectionCounter = id
                    val connectionId: String =
                        System.currentTimeMillis().toString() + "-" + id
                    // Declared outside the try so the catch can delete a file that was created
                    // before a later step failed. It stays null if createTempFile itself throws.
                    var tempConfig: File? = null
                    try {
                        // createTempFile inserts a unique part between the prefix and the suffix,
                        // so two attempts never share a file.
                        val tempConfig2: File = File.createTempFile("ne45-wg-" + connectionId + "-", ".conf", this.activity.applicationContext.cacheDir)
                        tempConfig = tempConfig2
                        val cacheDir = this.activity.applicationContext.cacheDir.canonicalFile
                        // Comparing canonical paths rejects a file whose resolved parent is not
                        // the canonical cache directory. The throw lands in the catch below, which
                        // deletes the file.
                        if (tempConfig2.canonicalFile.parentFile != cacheDir) {
                            throw IllegalArgumentException("VPN config path escaped app cache directory")
                        }
                        tempConfig2.writeText(config)
                        // Order matters: clearing read access for everyone first and then granting
                        // owner read leaves the owner as the only reader. The reverse order would
                        // end with the owner unable to read the file.
                        tempConfig.setReadable(false, false)
                        tempConfig.setReadable(true, true)
                        tempConfig.setWritable(true, true)
                        // The same canonical path goes either to the service start or into the
                        // parked state, so later cleanup targets the same file.
                        val canonicalPath: String = tempConfig.getCanonicalPath()
                        // VpnService.prepare returns null when this app already holds VPN consent,
                        // and otherwise returns the intent for the system consent screen.
                        val intent: Intent? = VpnService.prepare(this.activity.applicationContext)
                        if (intent != null) {
                            Log.d(this.activity.tag, "VPN permission required, requesting...")
                            // The result is not answered here. It is stored with the config path
                            // and id, and the early return skips the result.success(true) below.
                            this.activity.pendingResult = result
                            this.activity.pendingConfigPath = canonicalPath
                            this.activity.pendingId = connectionId
                            // The request code lets the activity recognize the consent answer when
                            // it comes back.
                            this.activity.startActivityForResult(intent, this.activity.vpnRequestCode)
                            return
                        }
                        Log.d(this.activity.tag, "VPN permission already granted, starting service...")
                        // The config path and id are passed on, and the reply true means only that
                        // the start was requested.
                        this.activity.startVpn(canonicalPath, connectionId)
                        result.success(true)
                    } catch (e3: Exception) {
                        // The parked fields are cleared as well, because startActivityForResult
                        // may throw after they were set.
                        this.activity.cleanupConfig(tempConfig?.getPath())
                        // A consent screen that failed to start leaves no connect waiting.
                        this.activity.pendingResult = null
                        this.activity.pendingConfigPath = null
                        this.activity.pendingId = null
                        // Only the exception's class name is logged, and the error reply carries a
                        // fixed message rather than the exception text.
                        Log.e(this.activity.tag, "Error preparing VPN connection: " + e3.javaClass.getSimpleName())
                        result.error("CONNECT_ERROR", "Failed to prepare VPN connection", null)
                    }
                }
            }

            "disconnect" -> {
                val tag: String = this.activity.tag
                try {
                    // A connect still waiting for consent is abandoned first: its config file is
                    // removed, its fields are cleared, and its caller is answered false before the
                    // field is nulled, so that result is answered exactly once.
                    this.activity.cleanupConfig(this.activity.pendingConfigPath)
                    this.activity.pendingConfigPath = null
                    this.activity.pendingId = null
                    val pending: MethodChannel.Result? = this.activity.pendingResult
                    if (pending != null) {
                        pending.success(false)
                    }
                    this.activity.pendingResult = null
                    Log.d(tag, "Sending DISCONNECT action to VPN service")
                    // startService also creates the service if it is not running, so the
                    // DISCONNECT action is sent even when no tunnel exists. The true reply means
                    // the request was sent, not that the tunnel is down.
                    val intent2 = Intent(this.activity, WireGuardVpnService::class.java)
                    intent2.action = "DISCONNECT"
                    this.activity.startService(intent2)
                    Log.d(tag, "=== VPN DISCONNECT INITIATED ===")
                    result.success(true)
                } catch (e4: Exception) {
                    Log.e(tag, "Error in disconnectVpn: " + e4.message, e4)
                    result.error("DISCONNECT_ERROR", "Failed to disconnect: " + e4.message, e4.stackTraceToString())
                }
            }

            "getStatus" -> {
                val tag2: String = this.activity.tag
                try {
                    // The status needs two independent signals: some network with VPN transport
                    // and this app's service reporting an active tunnel.
                    val serviceInstance: WireGuardVpnService? = WireGuardVpnService.instance
                    var isVpnActive = false
                    try {
                        val connectivityManager = this.activity.getSystemService(ConnectivityManager::class.java)
                        val activeNetwork: Network? = connectivityManager.getActiveNetwork()
                        // The active network and its capabilities feed only the log lines below.
                        val activeNetworkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)
                        val allNetworks: Array<Network> = connectivityManager.getAllNetworks()
                        var vpnNetwork: Network? = null
                        val length: Int = allNetworks.size
                        var index = 0
                        // The scan stops at the first VPN network. With no networks at all, the
                        // loop ends at once and isVpnActive stays false.
                        while (true) {
                            if (index >= length) {
                                break
                            }
                            val n: Network = allNetworks[index]
                            val nc: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(n)
                            // Any VPN network counts here, not only one created by this app.
                            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                vpnNetwork = n
                                break
                            }
                            index++
                        }
                        isVpnActive = (vpnNetwork != null)
                        Log.d(tag2, "VPN Status Check:")
                        Log.d(tag2, "  activeNetwork: $activeNetwork")
                        Log.d(tag2, "  activeNetworkCapabilities: $activeNetworkCapabilities")
                        Log.d(tag2, "  vpnNetwork: $vpnNetwork")
                        Log.d(tag2, "  hasVpnTransport: $isVpnActive")
                    } catch (e5: Exception) {
                        // On a failure here isVpnActive keeps its false value, so the status
                        // becomes disconnected rather than an error.
                        Log.w(tag2, "Error checking VPN status: " + e5.message)
                    }
                    var isServiceRunning = false
                    if (serviceInstance != null) {
                        if (serviceInstance.isTunnelActive()) {
                            isServiceRunning = true
                        }
                    }
                    // For example, another app's VPN being up while this service's instance is
                    // null yields disconnected. The service tunnel being active without any VPN
                    // network also yields disconnected.
                    val status: String = if (isVpnActive && isServiceRunning) {
                        Log.d(tag2, "✓ VPN IS ACTIVE - returning 'connected'")
                        "connected"
                    } else {
                        Log.d(tag2, "✗ VPN IS NOT ACTIVE - returning 'disconnected'")
                        "disconnected"
                    }
                    Log.d(tag2, "getVpnStatus: $status (isVpnActive=$isVpnActive, serviceConnected=$isServiceRunning)")
                    result.success(status)
                } catch (e6: Exception) {
                    Log.e(tag2, "Error getting VPN status: " + e6.message, e6)
                    result.error("STATUS_ERROR", "Failed to get status: " + e6.message, e6.stackTraceToString())
                }
            }

            "getStats" -> {
                try {
                    val serviceInstance2: WireGuardVpnService? = WireGuardVpnService.instance
                    // A missing instance and an inactive tunnel both give zero counts, so the
                    // caller always gets a map with rx and tx keys.
                    if (serviceInstance2 == null || !serviceInstance2.isTunnelActive()) {
                        Log.d(this.activity.tag, "getStats: service not running, returning 0")
                        // The zeros are Long values, so the map has the same value type as the
                        // live counts.
                        val zeroStats = mapOf(Pair("rx", 0L), Pair("tx", 0L))
                        result.success(zeroStats)
                    } else {
                        // The returned pair is destructured by position: the first value is rx and
                        // the second is tx.
                        val (rx, tx) = serviceInstance2.getTrafficStats()
                        Log.d(this.activity.tag, "getStats: rx=$rx, tx=$tx")
                        result.success(mapOf(Pair("rx", rx), Pair("tx", tx)))
                    }
                } catch (e7: Exception) {
                    Log.e(this.activity.tag, "Error in getStats: " + e7.message, e7)
                    result.error("STATS_ERROR", "Failed to get stats: " + e7.message, e7.stackTraceToString())
                }
            }

            "getDeviceId" -> {
                try {
                    // The key "android_id" is the Settings.Secure.ANDROID_ID setting, read through
                    // the activity's content resolver.
                    val androidId: String? = Settings.Secure.getString(this.activity.getContentResolver(), "android_id")
                    val packageName: String = this.activity.getPackageName()
                    // A package name ending in ".tv" adds a prefix; for example, an id abc becomes
                    // "tv-abc" there and stays "abc" elsewhere.
                    result.success((if (packageName.endsWith(".tv")) "tv-" else "") + androidId)
                } catch (e8: Exception) {
                    Log.e(this.activity.tag, "Error getting device ID: " + e8.message, e8)
                    result.error("DEVICE_ID_ERROR", e8.message, null)
                }
            }

            "getDeviceModel" -> {
                try {
                    val packageName2: String = this.activity.getPackageName()
                    // For example, on a ".tv" package with manufacturer X and model Y the reply is
                    // "Android TV - X Y"; otherwise it is "X Y".
                    result.success(
                        (if (packageName2.endsWith(".tv")) "Android TV - " else "") + Build.MANUFACTURER + " " + Build.MODEL,
                    )
                } catch (e9: Exception) {
                    Log.e(this.activity.tag, "Error getting device model: " + e9.message, e9)
                    result.error("DEVICE_MODEL_ERROR", e9.message, null)
                }
            }

            else -> result.notImplemented()
        }
    }
}
