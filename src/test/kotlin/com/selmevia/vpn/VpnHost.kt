/*
 * Test helpers that prepare the device, write configs and intents the way MainActivity does, and
 * start services through Robolectric, remembering them for teardown. They also fake networks and
 * turn method-channel calls into Answer objects to inspect afterwards. awaitUntil pumps the main
 * looper while background coroutines finish.
 */
package com.selmevia.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.AndroidKeyStoreStandIn
import stubs.ShadowVpnBuilder
import java.io.File
import java.time.Duration

/**
 * What the device gives the app before a test: its key store, and a bypass policy checked just
 * now, so that no test reaches the policy mirrors.
 */
fun prepareDevice(): Context {
    AndroidKeyStoreStandIn.install()
    // Cleared so a test never sees the interface a previous test established.
    ShadowVpnBuilder.established = null
    val context = RuntimeEnvironment.getApplication()
    // Removes networks left by earlier tests, since addNetwork adds to this same
    // ConnectivityManager shadow.
    shadowOf(context.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
    // commit writes synchronously, so the timestamp is in place before any service reads it.
    context.getSharedPreferences("ne45_bypass_policy", Context.MODE_PRIVATE).edit()
        .putLong("checked", System.currentTimeMillis()).commit()
    return context
}

/**
 * trimIndent leaves every key at the start of its line, which lets tests drop one with startsWith,
 * for example every line starting with "Address".
 */
val sampleConfig = """
    [Interface]
    PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
    Address = 10.8.0.2/32, fd00::2/128
    DNS = 1.1.1.1
    MTU = 1420

    [Peer]
    PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
    AllowedIPs = 0.0.0.0/0, ::/0
    Endpoint = 127.0.0.1:51820
""".trimIndent()

/** A config as the UI hands it over: a private temp file in the app cache. */
fun configFile(context: Context, text: String = sampleConfig): File =
    File.createTempFile("ne45-wg-test-", ".conf", context.cacheDir).apply { writeText(text) }

/**
 * Same action and extras as MainActivity.startVpn sends.
 */
fun connectIntent(context: Context, path: String, attempt: String = "attempt-1"): Intent =
    Intent(context, WireGuardVpnService::class.java).setAction("CONNECT")
        .putExtra("config_path", path).putExtra("attempt_id", attempt)

/**
 * Top-level, so it is shared by all tests in the JVM; destroyServices empties it.
 */
private val started = ArrayList<ServiceController<WireGuardVpnService>>()

/** Starts the service as the system does for this intent; destroyServices() ends it. */
fun startService(intent: Intent): ServiceController<WireGuardVpnService> =
    Robolectric.buildService(WireGuardVpnService::class.java, intent).create().startCommand(0, 1)
        .also { started.add(it) }

/** Destroys the services the test started, as the system does once they stopped. */
fun destroyServices() {
    // Destroys first, then clears, so a second call does nothing.
    started.forEach { it.destroy() }
    started.clear()
}

/** A network as ConnectivityManager reports it. */
fun addNetwork(context: Context, netId: Int, vararg transports: Int, validated: Boolean = false): Network {
    // Every network gets INTERNET, and all but VPN ones also get NOT_VPN; VALIDATED is added only
    // on request. For example, addNetwork(ctx, 11, TRANSPORT_CELLULAR, validated = true) yields
    // cellular, INTERNET, NOT_VPN and VALIDATED.
    val network = ShadowNetwork.newInstance(netId)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    transports.forEach { shadowOf(capabilities).addTransportType(it) }
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (NetworkCapabilities.TRANSPORT_VPN !in transports) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
    if (validated) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    // The legacy NetworkInfo is always Wi-Fi and connected; the transports live only in the
    // capabilities.
    connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true,
    ))
    connectivity.setNetworkCapabilities(network, capabilities)
    return network
}

/** Runs the main looper, and lets background coroutines run, until the condition holds. */
fun awaitUntil(timeoutMillis: Long = 20_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    // The condition is checked first, so one that already holds returns without idling.
    while (!condition()) {
        assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
        // Advances 100 ms of looper time, then sleeps 10 ms of real time so coroutine threads can
        // progress; the deadline counts real time only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** An answer to one of the UI's calls, as the UI framework hands it back. */
class Answer : MethodChannel.Result {
    /**
     * answered tells a deferred reply apart from a success with a null value.
     */
    var answered = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(value: Any?) {
        answered = true
        this.value = value
    }

    override fun error(code: String, message: String?, details: Any?) {
        answered = true
        error = code
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }

    /**
     * An error outranks notImplemented, and an unanswered call prints "(waiting)".
     */
    override fun toString() = when {
        !answered -> "(waiting)"
        error != null -> "error $error"
        notImplemented -> "not implemented"
        else -> value.toString()
    }
}

/** One of the UI's calls on a channel of MainActivity. */
fun call(channel: MethodChannel.MethodCallHandler, method: String, vararg arguments: Pair<String, Any?>): Answer =
    Answer().also { channel.onMethodCall(MethodCall(method, mapOf(*arguments)), it) }
