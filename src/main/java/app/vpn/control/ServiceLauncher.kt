package app.vpn.control

import app.vpn.settings.OptionsStore

internal object ServiceLauncher {
    // Applies the stored options again and returns the start time, or null when none were applied.
    suspend fun launch(): Any? {
        val options = OptionsStore.options ?: return null
        return VpnController.applyOptions(options)
    }
}
