package com.selmevia.vpn

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration

/**
 * What the device gives the app before a test: its key store, and a bypass policy checked just
 * now, so that no test reaches the policy mirrors.
 */
fun prepareDevice(): Context {
    AndroidKeyStoreStandIn.install()
    val context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences("ne45_bypass_policy", Context.MODE_PRIVATE).edit()
        .putLong("checked", System.currentTimeMillis()).commit()
    return context
}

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

fun connectIntent(context: Context, path: String, attempt: String = "attempt-1"): Intent =
    Intent(context, WireGuardVpnService::class.java).setAction("CONNECT")
        .putExtra("config_path", path).putExtra("attempt_id", attempt)

/** Starts the service as the system does for this intent. */
fun startService(intent: Intent?): ServiceController<WireGuardVpnService> =
    Robolectric.buildService(WireGuardVpnService::class.java, intent).create().startCommand(0, 1)

/** Runs the main looper, and lets background coroutines run, until the condition holds. */
fun awaitUntil(timeoutMillis: Long = 20_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
