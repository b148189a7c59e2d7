package com.vpncore.client.service.models

// enable picks VPN mode over proxy mode.
data class VpnOptions(val enable: Boolean)
