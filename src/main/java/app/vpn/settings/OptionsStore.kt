package app.vpn.settings

import com.vpncore.client.service.models.VpnOptions

object OptionsStore {
    // Null until the first applyOptions.
    @Volatile
    var options: VpnOptions? = null
}
