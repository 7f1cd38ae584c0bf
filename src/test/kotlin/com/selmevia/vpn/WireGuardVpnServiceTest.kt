/*
 * Robolectric tests of WireGuardVpnService on its own. Each starts the service from a connect
 * intent with a temp config, then checks what ShadowVpnBuilder and WgEngineState record. They also
 * cover the stored profile, network changes, restarts and the bypass list. Waits go through
 * awaitUntil because the start runs on a background job.
 */
package com.selmevia.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.util.Base64
import app.vpn.PolicyUpdater
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.ShadowVpnBuilder
import stubs.WgEngineState
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WireGuardVpnServiceTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = prepareDevice()
    }

    @After
    fun tearDown() {
        destroyServices()
    }

    private fun install(packageName: String) {
        // Registering a package makes it count as installed for the bypass list.
        shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })
    }

    /**
     * Returns as soon as the start command is issued, while the tunnel may still be coming up;
     * connected waits for isRunning.
     */
    private fun connect(text: String = sampleConfig): WireGuardVpnService =
        startService(connectIntent(context, configFile(context, text).path)).get()

    private fun connected(): WireGuardVpnService = connect().also { service -> awaitUntil { service.isRunning } }

    /**
     * The base file that AlwaysOnProfileStore writes through AtomicFile.
     */
    private fun profileStored() = context.noBackupFilesDir.resolve("always_on_profile.bin")

    @Test
    fun connectBringsTheTunnelUpFromTheConfigFile() {
        // The one built-in package installed here is the only expected disallowed application.
        install("ru.vtb24.mobilebanking.android")
        val config = configFile(context)
        val service = startService(connectIntent(context, config.path)).get()

        awaitUntil { service.isRunning }
        val tun = ShadowVpnBuilder.established!!
        // IPv6 values come back uncompressed, as in fd00:0:0:0:0:0:0:2, so the expectations use
        // that form.
        assertEquals(listOf("10.8.0.2/32", "fd00:0:0:0:0:0:0:2/128"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        assertEquals(1420, tun.mtu)
        assertEquals(listOf("ru.vtb24.mobilebanking.android"), tun.disallowedApplications)
        assertEquals(tun.descriptor.fd, service.interfaceFd)
        assertEquals(sampleConfig, WgEngineState.config())
        assertFalse(config.exists())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val profile = profileStored().readBytes()
        assertEquals(1, profile[0].toInt())
        // The first byte is the version refresh writes. ISO-8859-1 maps each byte to one char, so
        // the raw blob can be searched; finding no "PrivateKey" shows the config is not stored in
        // clear.
        assertFalse(String(profile, Charsets.ISO_8859_1).contains("PrivateKey"))
    }

    @Test
    fun connectRejectsAMissingPathAndConfigsWithoutAddressOrRoutes() {
        val noPath = startService(Intent(context, WireGuardVpnService::class.java).setAction("CONNECT")).get()
        // A CONNECT without a path stops the service within startCommand itself.
        assertTrue(shadowOf(noPath).isStoppedBySelf)

        for (key in listOf("Address", "AllowedIPs")) {
            // Drops every line starting with the key, which leaves a config with no addresses or
            // no routes.
            val config = configFile(context, sampleConfig.lines().filterNot { it.startsWith(key) }.joinToString("\n"))
            startService(connectIntent(context, config.path))
            awaitUntil { !config.exists() }
            // Reached through instance since the controller is not kept; waiting for the job
            // ensures the failure path has finished.
            awaitUntil { WireGuardVpnService.instance!!.alwaysOnJob!!.isCompleted }
            assertFalse(WireGuardVpnService.instance!!.isRunning)
            assertNull(ShadowVpnBuilder.established)
            assertNull(WgEngineState.config())
            destroyServices()
        }
    }

    @Test
    fun engineRefusalClosesTheInterfaceAndStopsTheService() {
        // Without PublicKey the interface is built, but the engine refuses the config.
        val service = connect(sampleConfig.lines().filterNot { it.startsWith("PublicKey") }.joinToString("\n"))

        awaitUntil { shadowOf(service).isStoppedBySelf }
        // established stays set, which shows an interface was built before being closed: fd -1 and
        // no attemptId remain.
        assertNotNull(ShadowVpnBuilder.established)
        assertNull(service.vpnInterface)
        assertEquals(-1, service.interfaceFd)
        assertFalse(service.isRunning)
        assertNull(service.attemptId)
        assertNull(WgEngineState.config())
    }

    @Test
    fun alwaysOnRestartRestoresTheStoredProfile() {
        connected()
        destroyServices()
        assertNull(WgEngineState.config())

        // The system restarts the sticky service with no intent.
        val controller = Robolectric.buildService(WireGuardVpnService::class.java).create()
        val service = controller.get()
        service.onStartCommand(null, 0, 1)

        awaitUntil { service.isRunning }
        assertEquals(sampleConfig, WgEngineState.config())
        // No file with the always-on prefix may remain in the cache after the restore.
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("ne45-wg-always-on-") })
        controller.destroy()
    }

    @Test
    fun alwaysOnStartStopsWithoutAnIntactProfile() {
        // SERVICE_INTERFACE is the action the system uses for an always-on start; with nothing
        // stored the service stops at once.
        val alwaysOn = Intent(VpnService.SERVICE_INTERFACE).setClass(context, WireGuardVpnService::class.java)
        val nothingStored = startService(alwaysOn).get()
        assertTrue(shadowOf(nothingStored).isStoppedBySelf)

        connected()
        destroyServices()
        val profile = profileStored()
        // Bumping the last byte alters the GCM tag, for example 0x7F wraps to 0x80. Decryption
        // then fails its check, and no tunnel comes up.
        profile.writeBytes(profile.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        val tampered = startService(alwaysOn).get()

        awaitUntil { shadowOf(tampered).isStoppedBySelf }
        assertFalse(tampered.isRunning)
        assertNull(WgEngineState.config())
    }

    @Test
    fun disconnectTakesTheTunnelDownAndForgetsTheProfile() {
        val controller = startService(connectIntent(context, configFile(context).path))
        val service = controller.get()
        awaitUntil { service.isRunning }

        controller.withIntent(Intent(context, WireGuardVpnService::class.java).setAction("DISCONNECT")).startCommand(0, 2)

        awaitUntil { shadowOf(service).isStoppedBySelf }
        assertFalse(service.isRunning)
        assertNull(WgEngineState.config())
        assertFalse(profileStored().exists())

        // A disconnect while a start is still finishing: the engine is up, the profile not yet
        // stored. The start ends, and then the tunnel goes down.
        val slow = startService(connectIntent(context, configFile(context).path, "attempt-2"))
        // refresh holds the store's monitor, so holding it here stalls the start after the engine
        // is up but before the profile is stored.
        synchronized(slow.get().alwaysOnProfileStore) {
            awaitUntil { WgEngineState.config() != null }
            // DISCONNECT arrives during the stall, so teardown has to wait for the start job, as
            // stopVpnService does by joining alwaysOnJob.
            slow.withIntent(Intent(context, WireGuardVpnService::class.java).setAction("DISCONNECT")).startCommand(0, 2)
            // Runs the main looper and background threads for about a second of looper time while
            // the lock is still held.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        }
        // Releasing the lock lets the start finish; only then does the tunnel go down and the
        // profile disappear.
        awaitUntil { slow.get().alwaysOnJob!!.isCompleted && shadowOf(slow.get()).isStoppedBySelf }
        assertFalse(slow.get().isRunning)
        assertNull(WgEngineState.config())
        assertFalse(profileStored().exists())
    }

    @Test
    fun recheckReconnectsTheEngineOnlyWhileATunnelRuns() {
        val recheck = Intent(context, WireGuardVpnService::class.java).setAction("RECHECK")
        val before = WgEngineState.reconnects()
        startService(recheck)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        // With no tunnel, the reconnect count is unchanged even after idling and 200 ms of real
        // time.
        assertEquals(before, WgEngineState.reconnects())
        destroyServices()

        val controller = startService(connectIntent(context, configFile(context).path))
        awaitUntil { controller.get().isRunning }
        controller.withIntent(recheck).startCommand(0, 2)

        // With a tunnel up, one RECHECK gives exactly one reconnect.
        awaitUntil { WgEngineState.reconnects() == before + 1 }
    }

    @Test
    fun revokeClearsTheProfileAndStopsTheTunnel() {
        val service = connected()

        service.onRevoke()

        assertFalse(profileStored().exists())
        assertFalse(service.isRunning)
        assertNull(service.vpnInterface)
        assertNull(WgEngineState.config())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun underlyingNetworkFollowsTheBestTransportAndReconnectsOnSwitches() {
        val service = connected()
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The service registered exactly one network callback, and the test drives it directly.
        val callback = connectivity.networkCallbacks.single()
        val wifi = addNetwork(context, 10, NetworkCapabilities.TRANSPORT_WIFI)
        val cellular = addNetwork(context, 11, NetworkCapabilities.TRANSPORT_CELLULAR, validated = true)
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val before = WgEngineState.reconnects()

        callback.onCapabilitiesChanged(wifi, manager.getNetworkCapabilities(wifi)!!)
        awaitUntil { service.underlyingNetwork == wifi }
        // For the first network, underlying is set without a reconnect.
        assertEquals("first network is no switch", before, WgEngineState.reconnects())

        callback.onCapabilitiesChanged(cellular, manager.getNetworkCapabilities(cellular)!!)
        // Validated cellular ranks above unvalidated Wi-Fi, so the service switches and reconnects
        // once.
        awaitUntil { service.underlyingNetwork == cellular && WgEngineState.reconnects() == before + 1 }

        callback.onLost(cellular)
        // Losing cellular falls back to Wi-Fi with a second reconnect; losing that too leaves
        // underlying null.
        awaitUntil { service.underlyingNetwork == wifi && WgEngineState.reconnects() == before + 2 }
        callback.onLost(wifi)
        awaitUntil { service.underlyingNetwork == null }
        callback.onCapabilitiesChanged(cellular, manager.getNetworkCapabilities(cellular)!!)
        // Coming back from null counts as a switch again, giving the third reconnect.
        awaitUntil { service.underlyingNetwork == cellular && WgEngineState.reconnects() == before + 3 }
    }

    @Test
    fun watchdogRebuildsTheTunnelOnTheNewNetwork() {
        // Wi-Fi exists before the connect. Ethernet is added without any callback call, so only
        // the watchdog can notice it.
        addNetwork(context, 10, NetworkCapabilities.TRANSPORT_WIFI)
        val service = connected()
        val first = ShadowVpnBuilder.established
        val ethernet = addNetwork(context, 12, NetworkCapabilities.TRANSPORT_ETHERNET, validated = true)

        // Allows up to 45 s for the watchdog to log its rebuild.
        awaitUntil(45_000L) { rebuildResult() != null }
        assertEquals("0", rebuildResult())
        assertTrue(service.isRunning)
        assertEquals(ethernet, service.underlyingNetwork)
        // The rebuild runs as a new attempt whose id starts with "network-".
        assertTrue(service.attemptId!!.startsWith("network-"))
        // An identity check: a new interface object was established.
        assertTrue(ShadowVpnBuilder.established !== first)
        assertEquals(sampleConfig, WgEngineState.config())
    }

    @Test
    fun watchdogHandoverWithoutAProfileLeavesNoTunnel() {
        addNetwork(context, 10, NetworkCapabilities.TRANSPORT_WIFI)
        val service = connected()
        // With the profile deleted, the test expects the rebuild to report -11 and leave no
        // tunnel.
        profileStored().delete()
        addNetwork(context, 12, NetworkCapabilities.TRANSPORT_ETHERNET, validated = true)

        awaitUntil(45_000L) { rebuildResult() != null }
        assertEquals("-11", rebuildResult())
        assertFalse(service.isRunning)
        assertNull(WgEngineState.config())
    }

    /**
     * Takes the latest rebuild log line and returns the text after "result=", or null when none
     * was logged.
     */
    private fun rebuildResult(): String? = ShadowLog.getLogsForTag("WireGuardVpnService")
        .map { it.msg }.lastOrNull { it.startsWith("VPN interface rebuild requested") }?.substringAfter("result=")

    @Test
    fun refusedBypassPolicyFallsBackToTheInstalledBuiltInApps() {
        install("ru.sberbankmobile")
        install("ru.alfabank.mobile.android")
        val payload = """{"schema":1,"version":7,"packages":["com.example.bank"]}""".toByteArray()
        // Signed with a key pair made here, which the test expects the policy check to refuse.
        val forger = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val forged = Signature.getInstance("SHA256withRSA").run {
            initSign(forger.private)
            update(payload)
            sign()
        }
        val envelope = JSONObject()
            .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
            .put("signature", Base64.encodeToString(forged, Base64.NO_WRAP)).toString()
        context.getSharedPreferences("ne45_bypass_policy", Context.MODE_PRIVATE).edit()
            .putString("envelope", envelope).commit()

        connected()

        // The fallback uses the installed built-in packages in list order; the payload's package
        // is absent.
        assertEquals(listOf("ru.sberbankmobile", "ru.alfabank.mobile.android"), ShadowVpnBuilder.established!!.disallowedApplications)
        // Refused inputs: the forged envelope, broken JSON, and 131073 spaces, one char over 128
        // KiB.
        for (refused in listOf(envelope, "{not json", " ".repeat(128 * 1024 + 1))) {
            assertThrows(Exception::class.java) { PolicyUpdater.parseEnvelope(refused) }
        }
    }
}
