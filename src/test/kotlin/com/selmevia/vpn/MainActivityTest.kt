/*
 * Robolectric tests that drive MainActivity's channels as the UI would and play the system's part.
 * They grant or refuse VPN consent, start WireGuardVpnService from the intents the activity sends,
 * deliver later commands, and report networks and link handlers. Each test begins with
 * prepareDevice and ends by destroying the services it started.
 */
package com.selmevia.vpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import stubs.WgEngineState
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var context: Context
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        context = prepareDevice()
        // The device is prepared first, so the activity and any service it starts see the fresh
        // key store and policy timestamp.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        destroyServices()
    }

    /**
     * Pops the next start-service intent Robolectric recorded, or returns null when none is left,
     * so each call consumes one.
     */
    private fun sentService(): Intent? = shadowOf(context as Application).nextStartedService

    /** Whether the user gave VPN consent earlier; without it the system asks before connecting. */
    private fun consent(given: Boolean) = ShadowVpnService.setPrepareResult(if (given) null else Intent("android.net.vpn.PREPARE"))

    /** Connects with consent given, and starts the service from the intent sent, as the system does. */
    private fun connected(): ServiceController<WireGuardVpnService> {
        consent(true)
        call(activity.vpnChannel, "connect", "config" to sampleConfig)
        // Started by hand because Robolectric only records startForegroundService and does not run
        // the service.
        val controller = startService(sentService()!!)
        awaitUntil { controller.get().isRunning }
        return controller
    }

    @Test
    fun connectWithConsentStartsTheServiceWhichBringsTheTunnelUp() {
        consent(true)
        // With consent already given, the answer is true immediately.
        val answer = call(activity.vpnChannel, "connect", "config" to sampleConfig)

        assertEquals(true, answer.value)
        val intent = sentService()!!
        assertEquals("CONNECT", intent.action)
        val config = File(intent.getStringExtra("config_path")!!)
        // The config lands directly in the cache directory, the only place cleanupConfig deletes
        // from.
        assertEquals(context.cacheDir.canonicalFile, config.parentFile)
        val service = startService(intent).get()
        awaitUntil { service.isRunning }
        assertEquals(sampleConfig, WgEngineState.config())
        // The service deletes the config once it has read it.
        assertFalse(config.exists())
    }

    @Test
    fun connectWaitsForConsentAndIsAnsweredWhenItComes() {
        consent(false)
        val answer = call(activity.vpnChannel, "connect", "config" to sampleConfig)

        // The answer stays pending until the consent screen returns.
        assertFalse(answer.answered)
        assertNull(sentService())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.vpnRequestCode, request.requestCode)
        // A second connect during the wait is refused with CONNECT_IN_PROGRESS rather than
        // replacing the waiting result.
        assertEquals("CONNECT_IN_PROGRESS", call(activity.vpnChannel, "connect", "config" to sampleConfig).error)

        // receiveResult calls onActivityResult with the request code the consent activity was
        // started with, so vpnRequestCode matches.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)

        assertEquals(true, answer.value)
        assertEquals("CONNECT", sentService()!!.action)
        assertNull(activity.pendingResult)
    }

    @Test
    fun connectWithoutConfigOrWithRefusedConsentIsAnsweredFalse() {
        assertEquals("INVALID_ARGUMENT", call(activity.vpnChannel, "connect").error)

        consent(false)
        val answer = call(activity.vpnChannel, "connect", "config" to sampleConfig)
        // Read before the refusal, because onActivityResult clears pendingConfigPath.
        val config = File(activity.pendingConfigPath!!)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(false, answer.value)
        // A refusal deletes the waiting config and starts nothing.
        assertFalse(config.exists())
        assertNull(sentService())
    }

    @Test
    fun disconnectAnswersAWaitingConnectAndStopsTheTunnel() {
        val controller = connected()
        // Refused consent leaves a second connect waiting while the first tunnel runs.
        consent(false)
        val waiting = call(activity.vpnChannel, "connect", "config" to sampleConfig)
        val config = File(activity.pendingConfigPath!!)

        val answer = call(activity.vpnChannel, "disconnect")

        assertEquals(true, answer.value)
        // disconnect also answers the waiting connect with false and deletes its config.
        assertEquals(false, waiting.value)
        assertFalse(config.exists())
        val intent = sentService()!!
        assertEquals("DISCONNECT", intent.action)
        // startId 2, because the CONNECT start used 1.
        controller.withIntent(intent).startCommand(0, 2)
        awaitUntil { shadowOf(controller.get()).isStoppedBySelf }
        assertNull(WgEngineState.config())
        // Disconnect also deletes the stored profile, so an always-on restart has nothing to bring
        // back.
        assertFalse(controller.get().alwaysOnProfileStore.profileFile.baseFile.exists())
    }

    @Test
    fun statusIsConnectedOnlyWithAnActiveTunnelAndAVpnNetwork() {
        // A VPN network exists before connecting, yet status stays disconnected while no tunnel
        // runs.
        val vpnNetwork = addNetwork(context, 20, NetworkCapabilities.TRANSPORT_VPN)
        assertEquals("disconnected", call(activity.vpnChannel, "getStatus").value)

        connected()
        assertEquals("connected", call(activity.vpnChannel, "getStatus").value)

        // Removing only the VPN network flips status back, although the service keeps running.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).removeNetwork(vpnNetwork)
        assertEquals("disconnected", call(activity.vpnChannel, "getStatus").value)
    }

    @Test
    fun statsComeFromTheRunningServiceElseZeros() {
        val zeros = mapOf("rx" to 0L, "tx" to 0L)
        // Without a service the handler answers zeros and logs that it did.
        assertEquals(zeros, call(activity.vpnChannel, "getStats").value)
        assertTrue(ShadowLog.getLogsForTag(activity.tag).any { it.msg == "getStats: service not running, returning 0" })

        connected()
        // The service reads TrafficStats, which Robolectric reports as unsupported: 0.
        assertEquals(zeros, call(activity.vpnChannel, "getStats").value)
        assertTrue(ShadowLog.getLogsForTag(activity.tag).any { it.msg == "getStats: rx=0, tx=0" })
    }

    @Test
    fun deviceSettingsAndUnknownCalls() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")

        assertEquals("a1b2c3", call(activity.vpnChannel, "getDeviceId").value)
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", call(activity.vpnChannel, "getDeviceModel").value)
        assertEquals(true, call(activity.vpnChannel, "isWireguardInstalled").value)
        assertEquals(true, call(activity.vpnChannel, "openVpnSettings").value)
        assertEquals("android.net.Vpn.SETTINGS", shadowOf(activity).nextStartedActivity.action)
        // vpnChannel does not serve openSbpLink; paymentChannel handles it in the tests below.
        assertTrue(call(activity.vpnChannel, "openSbpLink", "url" to sbpUrl).notImplemented)
    }

    /**
     * A payment link shared by the openSbpLink tests.
     */
    private val sbpUrl = "https://qr.nspk.ru/AS10003P3RH0LJ2A9ROO038L6NT5RU1M?type=01"

    /** The apps that, as the system reports, can open url. */
    private fun handlers(vararg packageNames: String) {
        // Handlers are registered for the view intent of sbpUrl with the default and browsable
        // categories.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(sbpUrl))
            .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(context.packageManager).setResolveInfosForIntent(view, packageNames.map { resolveInfo(it) })
    }

    private fun resolveInfo(packageName: String) = ResolveInfo().also {
        it.activityInfo = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.MainActivity"
        }
    }

    @Test
    fun sbpLinkOpensTheBankAppOrAChooserOfBanks() {
        handlers("com.android.chrome", "ru.sberbankmobile")
        // A browser plus one built-in package: the link goes straight to that package.
        assertEquals(true, call(activity.paymentChannel, "openSbpLink", "url" to sbpUrl).value)
        assertEquals("ru.sberbankmobile", shadowOf(activity).nextStartedActivity.`package`)

        handlers("ru.sberbankmobile", "ru.vtb24.mobilebanking.android")
        assertEquals(true, call(activity.paymentChannel, "openSbpLink", "url" to sbpUrl).value)
        // Two built-in handlers give a chooser whose initial intents offer both, in the order they
        // were resolved.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).`package` }
        assertEquals(listOf("ru.sberbankmobile", "ru.vtb24.mobilebanking.android"), offered)
    }

    @Test
    fun sbpLinkWithoutABankFallsBackToSberBankOrFalse() {
        assertEquals("INVALID_ARGUMENT", call(activity.paymentChannel, "openSbpLink").error)
        // No handler at all, or only a browser, answers false.
        assertEquals(false, call(activity.paymentChannel, "openSbpLink", "url" to sbpUrl).value)

        handlers("com.android.chrome")
        assertEquals(false, call(activity.paymentChannel, "openSbpLink", "url" to sbpUrl).value)

        // A launcher entry for the first built-in package makes openSbpLink start that app's main
        // activity instead of answering false.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ru.sberbankmobile")
        shadowOf(context.packageManager).addResolveInfoForIntent(launcher, resolveInfo("ru.sberbankmobile"))
        assertEquals(true, call(activity.paymentChannel, "openSbpLink", "url" to sbpUrl).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals("ru.sberbankmobile", started.component!!.packageName)
    }
}
