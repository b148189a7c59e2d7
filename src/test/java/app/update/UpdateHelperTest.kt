/*
 * Tests UpdateHelper's network summary, its Wi-Fi and telephony readings and APK installation,
 * under Robolectric. The install helper runs installApk up to its wait for a status and takes the
 * newest installer session. report sends each status through the broadcast PendingIntent that
 * installApk is expected to have made with the session id as request code. It then idles the main
 * looper so the receiver runs. Each test then checks the result string, the handoff preferences
 * and how many receivers remain.
 */
package app.update

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Looper
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.SignalStrengthBuilder

@RunWith(RobolectricTestRunner::class)
class UpdateHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val telephony = app.getSystemService(TelephonyManager::class.java)!!

    /**
     * Link speed is fixed at 433 Mbps; only RSSI, frequency and standard vary.
     */
    private fun wifi(rssi: Int, freq: Int, standard: Int = ScanResult.WIFI_STANDARD_UNKNOWN): WifiInfo =
        ShadowWifiInfo.newInstance().also {
            shadowOf(it).setRssi(rssi)
            shadowOf(it).setLinkSpeed(433)
            shadowOf(it).setFrequency(freq)
            it.setWifiStandard(standard)
        }

    /**
     * Every network gets INTERNET; it gets VALIDATED only when asked.
     */
    private fun caps(transport: Int, validated: Boolean, kbps: Int, info: WifiInfo? = null): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        val shadow = shadowOf(caps)
        shadow.addTransportType(transport)
        shadow.addCapability(NET_CAPABILITY_INTERNET)
        if (validated) shadow.addCapability(NET_CAPABILITY_VALIDATED)
        shadow.setLinkDownstreamBandwidthKbps(kbps)
        if (info != null) shadow.setTransportInfo(info)
        return caps
    }

    /**
     * Replaces the telephony manager's signal strength with these cells.
     */
    private fun cells(vararg cells: CellSignalStrength) =
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(cells.toList()).build())

    @Test
    fun networkInfoTakesTheValidatedNonVpnNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).clearAllNetworks()
        val wifiCaps = caps(TRANSPORT_WIFI, true, 50_000, wifi(-70, 5180, ScanResult.WIFI_STANDARD_11AX))
        // The capabilities' -60 differs from the WifiInfo's -70, and the expected wifi_rssi is
        // -60, so the capabilities' reading wins.
        wifiCaps.setSignalStrength(-60)
        // The networks are a validated VPN at 1 kbps, an unvalidated cellular network at 2000 and
        // validated Wi-Fi at 50000. A down_kbps of 50000 shows the Wi-Fi network is chosen.
        listOf(
            caps(TRANSPORT_VPN, true, 1),
            caps(TRANSPORT_CELLULAR, false, 2_000),
            wifiCaps,
        ).forEachIndexed { i, c ->
            val network = ShadowNetwork.newInstance(i + 1)
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, true))
            shadowOf(cm).setNetworkCapabilities(network, c)
        }
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        // The second argument, -95, is the LTE cell's RSRP, which the cell reports as its dBm.
        cells(CellSignalStrengthLte(-70, -95, -10, 10, 5, 1))

        val info = UpdateHelper.getNetworkInfo(app)

        // 5180 MHz gives band "5", WIFI_STANDARD_11AX gives "6" and LTE gives "4G". The expected
        // level is read from the telephony manager rather than written in as a number.
        assertEquals(
            mapOf(
                "down_kbps" to 50_000, "wifi_link_mbps" to 433, "wifi_band" to "5", "wifi_standard" to "6",
                "wifi_rssi" to -60, "wifi_level" to 3, "radio" to "4G",
                "signal_level" to telephony.signalStrength!!.level, "signal_dbm" to -95,
            ),
            info,
        )
    }

    @Test
    fun wifiRulesForRssiLevelsAndBands() {
        // Each row holds RSSI, frequency, then the expected level and band. -55 gives 4, -66 gives
        // 3, -77 gives 2, -88 gives 1 and -89 gives 0. 2412 and 2437 MHz map to "2.4", 5180 to "5"
        // and 5955 to "6".
        val expected = listOf(
            Triple(-55, 2437, 4 to "2.4"), Triple(-66, 5180, 3 to "5"), Triple(-77, 5955, 2 to "6"),
            Triple(-88, 2412, 1 to "2.4"), Triple(-89, 2412, 0 to "2.4"),
        )
        for ((rssi, freq, levelAndBand) in expected) {
            val map = UpdateHelper.getWifiInfo(app, caps(TRANSPORT_WIFI, true, 1, wifi(rssi, freq)))
            assertEquals(rssi, map["wifi_rssi"])
            assertEquals(levelAndBand.first, map["wifi_level"])
            assertEquals(levelAndBand.second, map["wifi_band"])
        }
        // -127 is no reading: neither RSSI nor level.
        val none = UpdateHelper.getWifiInfo(app, caps(TRANSPORT_WIFI, true, 1, wifi(-127, 2412)))
        assertFalse(none.containsKey("wifi_rssi") || none.containsKey("wifi_level"))
    }

    @Test
    fun telephonyRadioLabelAndDbmRules() {
        // The network type's label wins over the newest cell's.
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP)
        // The expected signal_dbm of -100 is the NR cell's SS-RSRP, not the GSM cell's -80.
        cells(CellSignalStrengthGsm(-80, 0, 0), CellSignalStrengthNr(-90, -10, 10, -100, -10, 10))
        val typed = UpdateHelper.getTelephonyInfo(app)
        assertEquals("H+", typed["radio"])
        assertEquals(-100, typed["signal_dbm"])

        // An unlisted type falls back to the cell type; an unavailable dBm is dropped.
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN)
        // -10 is outside the RSSI range a GSM cell accepts, so the cell reports no dBm.
        cells(CellSignalStrengthGsm(-10, 0, 0))
        val fallback = UpdateHelper.getTelephonyInfo(app)
        assertEquals("2G", fallback["radio"])
        assertNull(fallback["signal_dbm"])
    }

    // Runs installApk up to its wait for the status, then plays the installer's reports to it.
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private fun install(activity: Activity, vararg statuses: (Int) -> Intent): String {
        val apk = File(app.filesDir, "update.apk").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        // Unconfined runs installApk on this thread up to its first suspension, so the session
        // already exists when async returns.
        val result = GlobalScope.async(Dispatchers.Unconfined) {
            UpdateHelper.installApk(activity, app, apk.path, true, "Updated", "Reconnecting")
        }
        val sessionId = app.packageManager.packageInstaller.allSessions.last().sessionId
        for (status in statuses) report(sessionId, status(sessionId))
        // getCompleted throws if the reports left installApk still waiting.
        return result.getCompleted()
    }

    private fun report(sessionId: Int, status: Intent) {
        // FLAG_NO_CREATE only finds an existing PendingIntent, and FLAG_MUTABLE lets send fill in
        // the status extras.
        PendingIntent.getBroadcast(
            app, sessionId, Intent(ACTION).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(app, 0, status)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The session id is supplied at send time; otherSession shifts it by one so the receiver
     * ignores the report.
     */
    private fun status(code: Int, otherSession: Boolean = false, message: String? = null): (Int) -> Intent = { id ->
        Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, if (otherSession) id + 1 else id)
            .putExtra(PackageInstaller.EXTRA_STATUS, code)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
    }

    private fun handoff() = app.getSharedPreferences("vpncore_update", Context.MODE_PRIVATE).all

    private fun receivers() = shadowOf(app).getReceiversForIntent(Intent(ACTION)).size

    @Test
    fun installDoneKeepsTheHandoff() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The handoff keeps the reconnect flag passed as true and the done title, and no receiver
        // is left.
        assertEquals("done", install(activity, status(PackageInstaller.STATUS_SUCCESS)))
        assertEquals(true, handoff()["reconnect"])
        assertEquals("Updated", handoff()["done_title"])
        assertEquals(0, receivers())
    }

    @Test
    fun installConfirmStartsThePromptAndWaitsForTheAnswer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val confirm: (Int) -> Intent = { status(PackageInstaller.STATUS_PENDING_USER_ACTION)(it).putExtra(Intent.EXTRA_INTENT, prompt) }
        // A pending user action returns "confirm" at once, starts the prompt on the activity and
        // leaves one receiver waiting.
        assertEquals("confirm", install(activity, confirm))
        assertEquals(prompt.action, shadowOf(activity).nextStartedActivity.action)
        assertEquals(1, receivers())

        val sessionId = app.packageManager.packageInstaller.allSessions.last().sessionId
        // The final status finds the result already complete, so the receiver unregisters itself.
        report(sessionId, status(PackageInstaller.STATUS_SUCCESS)(sessionId))
        assertEquals(0, receivers())
    }

    @Test
    fun installFailuresClearTheHandoff() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The first report names another session and is skipped, and the failure's message follows
        // "failed:".
        val failed = install(
            activity,
            status(PackageInstaller.STATUS_SUCCESS, otherSession = true),
            status(PackageInstaller.STATUS_FAILURE, message = "INSTALL_FAILED_INVALID_APK"),
        )
        assertEquals("failed:INSTALL_FAILED_INVALID_APK", failed)
        assertTrue(handoff().isEmpty())
        // The failure also leaves no installer session and clears the handoff.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        assertEquals(0, receivers())

        val missing = kotlinx.coroutines.runBlocking {
            UpdateHelper.installApk(activity, app, File(app.filesDir, "none.apk").path, false, "", "")
        }
        assertEquals("failed:missing", missing)
    }

    private companion object {
        /**
         * This must match the action on installApk's PendingIntent, or report finds none.
         */
        const val ACTION = "com.vpncore.client.UPDATE_INSTALL_STATUS"
    }
}
