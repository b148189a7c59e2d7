package com.vpncore.client.service

import android.app.Service
import android.content.Intent
import android.os.Binder

// Handed out by both services' onBind.
class ServiceBinder(private val service: Service) : Binder() {
    // Makes the service a started one, so it runs on when unbound.
    fun start(restart: Boolean) {
        service.startService(Intent(service, service.javaClass))
    }

    fun stop() {
        service.stopSelf()
    }
}
