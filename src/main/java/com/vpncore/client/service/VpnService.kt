package com.vpncore.client.service

import android.content.Intent
import android.os.IBinder

class VpnService : android.net.VpnService() {
    private val binder = ServiceBinder(this)

    // The system's own binding (the android.net.VpnService action) keeps the platform's binder.
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder
}
