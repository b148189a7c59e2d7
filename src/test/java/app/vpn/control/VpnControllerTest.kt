/*
 * Tests VpnController against real VpnService and ProxyService instances, with bindService
 * connecting at once to each service's binder. It covers starting each mode, switching modes,
 * shutdown with and without a binding, and reset from stored options. It also covers a core
 * request, and bind or binder failures that return 0 and log. setUp clears the stored options, and
 * tearDown calls shutdown after every test.
 */
package app.vpn.control

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import app.vpn.logging.AppLogger
import app.vpn.settings.OptionsStore
import com.vpncore.client.service.ProxyService
import com.vpncore.client.service.VpnService
import com.vpncore.client.service.models.VpnOptions
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VpnControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var vpn: VpnService
    private lateinit var proxy: ProxyService

    // The host's part: bindService hands out each service's own binder.
    private fun <S : Service> host(cls: Class<S>): S {
        // The intent has no action, so VpnService's onBind returns its ServiceBinder, which
        // bindService then hands out.
        val intent = Intent(app, cls)
        val service = Robolectric.buildService(cls, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, cls), service.onBind(intent)
        )
        return service
    }

    /**
     * Counts the startService calls whose intent names cls.
     */
    private fun started(cls: Class<*>) =
        shadowOf(app).allStartedServices.count { it.component?.className == cls.name }

    @Before
    fun setUp() {
        // The controller reaches Android through AppLogger's context, so this runs first.
        AppLogger.init(app)
        OptionsStore.options = null
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        vpn = host(VpnService::class.java)
        proxy = host(ProxyService::class.java)
    }

    @After
    fun tearDown() = runBlocking { VpnController.shutdown() }

    @Test
    fun vpnModeStartsVpnServiceAndKeepsFirstStartTime() = runBlocking {
        // The start time is positive, and the VPN service has been started through startService.
        val time = VpnController.applyOptions(VpnOptions(true))
        assertTrue(time > 0)
        assertTrue(started(VpnService::class.java) > 0)
        assertTrue(VpnController.isVpnServiceRunning())
        // A second apply with the same options returns the first start time.
        assertEquals(time, VpnController.applyOptions(VpnOptions(true)))
    }

    @Test
    fun proxyModeStopsVpnServiceAndStartsProxyService() = runBlocking {
        VpnController.applyOptions(VpnOptions(true))
        assertTrue(VpnController.applyOptions(VpnOptions(false)) > 0)
        // The VPN service stopped itself through the binder's stop.
        assertTrue(shadowOf(vpn).isStoppedBySelf)
        assertTrue(started(ProxyService::class.java) > 0)
        assertFalse(VpnController.isVpnServiceRunning())
        // The running state matches the proxy options and not the VPN ones.
        assertTrue(VpnController.isRunningWithOptions(VpnOptions(false)))
        assertFalse(VpnController.isRunningWithOptions(VpnOptions(true)))
    }

    @Test
    fun shutdownStopsTheBoundService() = runBlocking {
        VpnController.applyOptions(VpnOptions(false))
        VpnController.shutdown()
        assertTrue(shadowOf(proxy).isStoppedBySelf)
        // No stopService call was made; the stop went through the bound binder's stopSelf.
        assertNull(shadowOf(app).nextStoppedService)
        assertFalse(VpnController.isVpnServiceRunning())
        assertFalse(VpnController.isRunningWithOptions(VpnOptions(false)))
    }

    @Test
    fun shutdownWithNothingBoundStopsBothServicesDirectly() = runBlocking {
        VpnController.shutdown()
        val stopped = listOf(shadowOf(app).nextStoppedService, shadowOf(app).nextStoppedService)
        // With nothing bound, both services are stopped by stopService, the VPN service first.
        assertEquals(listOf(VpnService::class.java.name, ProxyService::class.java.name), stopped.map { it.component?.className })
    }

    @Test
    fun resetBindsAndStartsAgainWithStoredOptions() = runBlocking {
        // With no options stored, reset returns null.
        assertNull(VpnController.reset())
        val first = VpnController.applyOptions(VpnOptions(true))
        val starts = started(VpnService::class.java)
        val again = VpnController.reset() as Long
        assertTrue(again >= first)
        assertTrue(started(VpnService::class.java) > starts)
        // One connection was unbound, so the old binding is released when reset binds again.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertTrue(VpnController.isVpnServiceRunning())
    }

    @Test
    fun requestCoreReturnsTheCoreAnswer() = runBlocking {
        // The answer echoes the requested path and namespace.
        val answer = JSONObject(VpnController.requestCore("/status", "vpn").getOrThrow())
        assertEquals("/status", answer.getString("path"))
        assertEquals("vpn", answer.getString("namespace"))
    }

    @Test
    fun failedBindOrStartReturnsZeroAndLogs() = runBlocking {
        // bindService now returns false for ProxyService.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ProxyService::class.java))
        assertEquals(0L, VpnController.applyOptions(VpnOptions(false)))
        assertTrue(logged("Unable to bind background service"))

        // A binding whose service never connects: no binder within the wait.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, VpnService::class.java), ComponentName(app, VpnService::class.java), null
        )
        assertEquals(0L, VpnController.applyOptions(VpnOptions(true)))
        assertTrue(logged("Unable to start background service"))
        assertFalse(VpnController.isVpnServiceRunning())
        // No binding is left behind after the failure.
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
    }

    /**
     * Matches by prefix under AppLogger's tag.
     */
    private fun logged(text: String) =
        ShadowLog.getLogsForTag("vpncore").any { it.msg.startsWith(text) }
}
