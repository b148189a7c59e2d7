/*
 * Walks through the library as a host app would, under Robolectric. It wires the logger and both
 * services' binders into the shadow application, switches between VPN and proxy mode, asks the
 * core for traffic and shuts down. It then fakes a Wi-Fi network with LTE data and prints the
 * network summary. It asserts nothing and only prints what each call returns.
 */
package app

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import app.update.UpdateHelper
import app.vpn.control.VpnController
import app.vpn.logging.AppLogger
import com.vpncore.client.service.ProxyService
import com.vpncore.client.service.VpnService
import com.vpncore.client.service.models.VpnOptions
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

// The module as a host app uses it; run with: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The host's part: the app starts the logger, and bindService hands out the services' binders.
        AppLogger.init(app)
        // bindService now calls onServiceConnected at once, so a binding is already connected when
        // bindService returns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        for (cls in listOf(VpnService::class.java, ProxyService::class.java)) {
            val intent = Intent(app, cls)
            // A plain intent has no action, so VpnService's onBind returns its own ServiceBinder
            // rather than the platform's binder.
            val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binder)
        }

        println("VPN mode started at: " + VpnController.applyOptions(VpnOptions(true)))
        println("VPN service running: " + VpnController.isVpnServiceRunning())
        // The same controller switches to proxy mode; VpnControllerTest expects this to stop the
        // VPN service.
        println("proxy mode started at: " + VpnController.applyOptions(VpnOptions(false)))
        // getOrNull prints null rather than throwing if the request fails.
        println("core answers: " + VpnController.requestCore("/traffic", "proxy").getOrNull())
        VpnController.shutdown()
        println("VPN service running after shutdown: " + VpnController.isVpnServiceRunning())

        // A Wi-Fi network and an LTE data connection.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Drops the shadow's preset networks so the one added below is the only network.
        shadowOf(cm).clearAllNetworks()
        val network = ShadowNetwork.newInstance(1)
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setRssi(-62)
        shadowOf(wifi).setLinkSpeed(866)
        // 5500 MHz lies in the 5 GHz band.
        shadowOf(wifi).setFrequency(5500)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(120_000)
        shadowOf(caps).setTransportInfo(wifi)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true))
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // The radio label in the summary follows this data network type.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        println("network info: " + UpdateHelper.getNetworkInfo(app))
    }
}
