/*
 * Runs one session end to end and prints every channel answer. connect is printed twice from the
 * same Answer: first as (waiting), then as true once consent arrives.
 */
package com.selmevia.vpn

import android.app.Activity
import android.app.Application
import android.net.NetworkCapabilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its users would, with Robolectric as the Android host: launches MainActivity,
 * makes the UI's calls (connect with a sample config, getStatus, getStats, disconnect) and plays
 * the system's part (VPN consent, starting the service from the intents MainActivity sends).
 * Not part of the test run: `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context = prepareDevice() as Application
        // A validated Wi-Fi network gives the tunnel an underlying network to follow.
        addNetwork(context, 1, NetworkCapabilities.TRANSPORT_WIFI, validated = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val connect = call(activity.vpnChannel, "connect", "config" to sampleConfig)
        println("connect -> $connect (the system asks for VPN consent)")
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        println("connect -> $connect (consent given)")

        val service = startService(shadowOf(context).nextStartedService)
        awaitUntil { service.get().isRunning }
        // Added after the tunnel is up, so getStatus finds a VPN network and reports connected.
        addNetwork(context, 2, NetworkCapabilities.TRANSPORT_VPN)
        println("getStatus -> ${call(activity.vpnChannel, "getStatus")}")
        println("getStats -> ${call(activity.vpnChannel, "getStats")}")

        println("disconnect -> ${call(activity.vpnChannel, "disconnect")}")
        // The DISCONNECT intent goes to the same service with startId 2.
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        awaitUntil { shadowOf(service.get()).isStoppedBySelf }
        println("getStatus -> ${call(activity.vpnChannel, "getStatus")}")
        // Called directly because this class has no @After.
        destroyServices()
    }
}
