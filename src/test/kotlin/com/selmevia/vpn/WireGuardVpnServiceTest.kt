package com.selmevia.vpn

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowVpnBuilder
import stubs.WgEngineState

@RunWith(RobolectricTestRunner::class)
class WireGuardVpnServiceTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = prepareDevice()
    }

    @Test
    fun connectBringsTheTunnelUpFromTheConfigFile() {
        val config = configFile(context)
        val controller = startService(connectIntent(context, config.path))
        val service = controller.get()

        awaitUntil { service.isRunning }
        val tun = ShadowVpnBuilder.established!!
        assertEquals(listOf("10.8.0.2/32", "fd00:0:0:0:0:0:0:2/128"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        assertEquals(1420, tun.mtu)
        assertEquals(tun.descriptor.fd, service.interfaceFd)
        assertEquals(sampleConfig, WgEngineState.config())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        controller.destroy()
    }
}
