/*
 * A plain service whose every bind, for any intent, returns the one ServiceBinder made for this
 * instance.
 */
package com.vpncore.client.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ProxyService : Service() {
    private val binder = ServiceBinder(this)

    override fun onBind(intent: Intent?): IBinder = binder
}
