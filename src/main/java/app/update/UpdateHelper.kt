/*
 * Collects a snapshot of the device's connection into string-keyed maps and installs an APK over
 * the running package through a PackageInstaller session. getNetworkInfo picks one non-VPN
 * internet network, reads its downstream bandwidth, adds getWifiInfo's keys when that network is
 * Wi-Fi, then adds getTelephonyInfo's radio generation and signal keys. getTelephonyInfo ranks
 * cells with getRadioGeneration. installApk writes the file into a session, stores handoff values
 * in the "vpncore_update" preferences, and registers InstallStatusReceiver before committing. It
 * then waits up to 30 seconds for that receiver to complete a deferred with a status string.
 */
package app.update

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import java.util.LinkedHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import util.ContextUtils

internal object UpdateHelper {

    // Radio generation and signal strength of the default data subscription.
    @android.annotation.SuppressLint("MissingPermission")
    fun getTelephonyInfo(application: Application): Map<String, Any> {
        // Declared var so it can be replaced by a subscription-bound manager. A missing service
        // gives an empty map rather than an exception.
        var telephony = application.getSystemService(TelephonyManager::class.java) 
            ?: return emptyMap()
        val subId = SubscriptionManager.getDefaultDataSubscriptionId()
        // With no default data subscription the unbound manager is used as is.
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            telephony = telephony.createForSubscriptionId(subId)
        }
        val map = mutableMapOf<String, Any>()
        // Maps the data network type to a short label. Unlisted types map to null. A
        // SecurityException also yields null, leaving "radio" unset here so the cell-based
        // fallback below can still fill it.
        val radio = try {
            when (telephony.dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_GPRS -> "G"
                TelephonyManager.NETWORK_TYPE_EDGE -> "E"
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA -> "H"
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_HSPAP -> "H+"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                else -> null
            }
        } catch (e: SecurityException) {
            null
        }
        if (radio != null) map["radio"] = radio
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val strength = telephony.signalStrength
            if (strength != null) {
                // Overall bar level reported by the platform, stored whenever a SignalStrength
                // object exists.
                map["signal_level"] = strength.level
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The cell of the newest radio generation
                    val cell = strength.cellSignalStrengths
                        .sortedByDescending { getRadioGeneration(it) }
                        .firstOrNull()
                    // Sorting by getRadioGeneration picks the newest technology reported. For
                    // example, with LTE and NR cells both present, NR ranks 5 against 4 and is
                    // chosen.
                    if (cell != null) {
                        // The cell's class supplies the label only as a fallback when
                        // dataNetworkType gave none.
                        if (!map.containsKey("radio")) {
                            val radioLabel = when (cell) {
                                is CellSignalStrengthNr -> "5G"
                                is CellSignalStrengthLte -> "4G"
                                is CellSignalStrengthWcdma,
                                is CellSignalStrengthTdscdma,
                                is CellSignalStrengthCdma -> "3G"
                                is CellSignalStrengthGsm -> "2G"
                                else -> null
                            }
                            if (radioLabel != null) map["radio"] = radioLabel
                        }
                        val dbm = cell.dbm
                        // Keeps only -160 through -20 dBm, so sentinel or out-of-range readings
                        // are dropped. For example, -95 is stored but Int.MAX_VALUE is not.
                        if (dbm in -160 until -19) {
                            map["signal_dbm"] = dbm
                        }
                    }
                }
            }
        }
        return map
    }

    /**
     * Builds the combined link map; each half runs in its own try, so a failure in one still
     * returns whatever the other produced.
     */
    @android.annotation.SuppressLint("MissingPermission")
    fun getNetworkInfo(application: Application): LinkedHashMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        try {
            val cm = application.getSystemService(ConnectivityManager::class.java)
            // VPN networks, the app's own tunnel among them, are skipped so the real link
            // is measured; a validated network is preferred.
            var best: NetworkCapabilities? = null
            if (cm != null) {
                val networks = cm.allNetworks
                for (network in networks) {
                    val c = cm.getNetworkCapabilities(network)
                    if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                    // The first usable network is kept as a fallback and replaced by a validated
                    // one, after which the scan stops. For example, [cellular unvalidated, Wi-Fi
                    // validated] selects the Wi-Fi network.
                    if (best == null || c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        best = c
                    }
                    if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) break
                }
            }
            if (best != null) {
                // The platform's bandwidth estimate in kbps; zero or negative estimates are
                // omitted.
                val downstream = best.linkDownstreamBandwidthKbps
                if (downstream > 0) {
                    map["down_kbps"] = downstream
                }
            }
            if (best != null && best.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                map.putAll(getWifiInfo(application, best))
            }
        } catch (e: Exception) { }
        // Telephony keys are merged last, after any Wi-Fi keys.
        try {
            map.putAll(getTelephonyInfo(application))
        } catch (e: Exception) { }
        return map
    }

    /**
     * Reads Wi-Fi details for the given capabilities and adds only the values that are present and
     * plausible.
     */
    @android.annotation.SuppressLint("MissingPermission")
    fun getWifiInfo(application: Application, caps: NetworkCapabilities): LinkedHashMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        var wifi: WifiInfo? = null
        // On Android 12 and later, WifiInfo comes from the capabilities' transport info. Older
        // releases, or a non-WifiInfo result, fall back to the deprecated connectionInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val info = caps.transportInfo
            if (info is WifiInfo) {
                wifi = info
            }
        }
        val appCtx = application.applicationContext
        val wifiManager = appCtx.getSystemService(WifiManager::class.java)
        if (wifi == null) {
            @Suppress("DEPRECATION")
            wifi = wifiManager?.connectionInfo
        }
        // Int.MIN_VALUE stands for "no RSSI known" through the rest of the method.
        var rssiDbm = Int.MIN_VALUE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The capabilities' signal strength is preferred; its unspecified value is turned into
            // the sentinel.
            rssiDbm = caps.signalStrength
            if (rssiDbm == NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) {
                rssiDbm = Int.MIN_VALUE
            }
        }
        if (wifi != null) {
            // WifiInfo's rssi is used only when nothing came from the capabilities and it lies
            // between -126 and -1.
            if (rssiDbm == Int.MIN_VALUE && wifi.rssi > -127 && wifi.rssi < 0) {
                rssiDbm = wifi.rssi
            }
            val linkSpeed = wifi.linkSpeed
            if (linkSpeed > 0) {
                map["wifi_link_mbps"] = linkSpeed
            }
            val freq = wifi.frequency
            if (freq > 0) {
                // Classifies the frequency in MHz into a band. For example, 2437 gives "2.4", 5180
                // gives "5" and 5955 gives "6".
                val band = when {
                    freq < 3000 -> "2.4"
                    freq < 5925 -> "5"
                    else -> "6"
                }
                map["wifi_band"] = band
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val std = wifi.wifiStandard
                if (std != android.net.wifi.ScanResult.WIFI_STANDARD_UNKNOWN) {
                    // 802.11n, ac, ax and be map to the generation numbers 4, 5, 6 and 7. 11ad and
                    // legacy keep names, and unknown codes add nothing.
                    val standard = when (std) {
                        android.net.wifi.ScanResult.WIFI_STANDARD_LEGACY -> "legacy"
                        android.net.wifi.ScanResult.WIFI_STANDARD_11N -> "4"
                        android.net.wifi.ScanResult.WIFI_STANDARD_11AC -> "5"
                        android.net.wifi.ScanResult.WIFI_STANDARD_11AX -> "6"
                        android.net.wifi.ScanResult.WIFI_STANDARD_11AD -> "11ad"
                        android.net.wifi.ScanResult.WIFI_STANDARD_11BE -> "7"
                        else -> null
                    }
                    if (standard != null) {
                        map["wifi_standard"] = standard
                    }
                }
            }
        }
        if (rssiDbm != Int.MIN_VALUE && rssiDbm < 0) {
            map["wifi_rssi"] = rssiDbm
            // Five buckets from 4 down to 0. For example, -60 dBm gives 3 and -90 dBm gives 0.
            val level = when {
                rssiDbm >= -55 -> 4
                rssiDbm >= -66 -> 3
                rssiDbm >= -77 -> 2
                rssiDbm >= -88 -> 1
                else -> 0
            }
            map["wifi_level"] = level
        }
        return map
    }

    /**
     * Returns a status string. Local failures come back as "failed:<reason>", otherwise the value
     * the receiver supplies or "failed:timeout".
     */
    suspend fun installApk(
        activity: Activity,
        application: Application,
        path: String,
        reconnect: Boolean,
        doneTitle: String,
        doneBody: String,
    ): String {
        val file = java.io.File(path)
        if (!file.isFile) return "failed:missing"
        val installer = application.packageManager.packageInstaller
        val params = android.content.pm.PackageInstaller.SessionParams(
            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        // Restricts the session to this app's own package name.
        params.setAppPackageName(application.packageName)
        params.setSize(file.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The app updates itself, so no user action should be needed; where it still is,
            // a confirmation prompt appears.
            params.setRequireUserAction(
                android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        }
        // A failure here returns before any receiver is registered, so nothing needs undoing.
        val sessionId = try {
            installer.createSession(params)
        } catch (e: Exception) {
            return "failed:${e.message}"
        }

        val installResult = CompletableDeferred<String>()
        val appCtx = application.applicationContext ?: application
        // Registered before commit so the status broadcast cannot arrive unobserved.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering it.
        val receiver = InstallStatusReceiver(appCtx, sessionId, installResult, activity)
        ContextUtils.registerReceiver(
            appCtx,
            receiver,
            IntentFilter("com.vpncore.client.UPDATE_INSTALL_STATUS"),
            null,
            Context.RECEIVER_NOT_EXPORTED,
        )

        try {
            installer.openSession(sessionId).use { session ->
                java.io.FileInputStream(file).use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output, 65536)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
                // Handoff data for after the update has been installed.
                application
                    .getSharedPreferences("vpncore_update", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("reconnect", reconnect)
                    .putLong("started_at", System.currentTimeMillis())
                    .putString("done_title", doneTitle)
                    .putString("done_body", doneBody)
                    .commit()
                // FLAG_MUTABLE on Android 12 and later lets the installer add its status extras to
                // the broadcast. Using sessionId as the request code keeps each session's
                // PendingIntent distinct.
                val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val intent = PendingIntent.getBroadcast(
                    application,
                    sessionId,
                    Intent("com.vpncore.client.UPDATE_INSTALL_STATUS").setPackage(application.packageName),
                    pendingFlags,
                )
                // The handoff preferences were written with commit, which is synchronous, so they
                // are on disk before installation can replace the running process.
                session.commit(intent.intentSender)
            }
        } catch (e: Exception) {
            // Any failure while writing or committing abandons the session, wipes the handoff data
            // and unregisters the receiver before returning the message.
            try {
                installer.abandonSession(sessionId)
            } catch (_: Exception) {
            }
            application
                .getSharedPreferences("vpncore_update", Context.MODE_PRIVATE)
                .edit().clear().apply()
            receiver.unregister()
            return "failed:${e.message}"
        }

        // This initial value is what the finally block sees if the coroutine is cancelled during
        // the wait.
        var status = "failed:cancelled"
        try {
            // If the receiver does not complete the deferred within 30 seconds, the result becomes
            // "failed:timeout".
            status = withTimeoutOrNull(30_000L) {
                installResult.await()
            } ?: "failed:timeout"
        } finally {
            // "confirm" keeps the receiver registered for the user's answer.
            if (status != "confirm") {
                // "done" keeps the handoff preferences for use after the update. Every other
                // non-confirm status clears them and abandons the session.
                if (status != "done") {
                    application.getSharedPreferences("vpncore_update", Context.MODE_PRIVATE)
                        .edit().clear().apply()
                    try {
                        installer.abandonSession(sessionId)
                    } catch (e: Exception) {
                    }
                }
                receiver.unregister()
            }
        }
        return status
    }

    /**
     * Numeric rank used only as a sort key: NR 5, LTE 4, WCDMA and TD-SCDMA 3, CDMA 2, GSM 1, and
     * unrecognised types 0.
     */
    fun getRadioGeneration(strength: android.telephony.CellSignalStrength): Int {
        return when (strength) {
            is android.telephony.CellSignalStrengthNr -> 5
            is android.telephony.CellSignalStrengthLte -> 4
            is android.telephony.CellSignalStrengthWcdma,
            is android.telephony.CellSignalStrengthTdscdma -> 3
            is android.telephony.CellSignalStrengthCdma -> 2
            is android.telephony.CellSignalStrengthGsm -> 1
            else -> 0
        }
    }
}
