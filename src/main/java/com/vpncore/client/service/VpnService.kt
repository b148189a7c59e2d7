package com.vpncore.client.service

import android.content.Intent
import android.os.IBinder

class VpnService : android.net.VpnService() {
    private val binder = ServiceBinder(this)

    override fun onBind(intent: Intent?): IBinder = binder
}
