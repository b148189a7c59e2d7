// Stand-in for the native VPN/proxy core, which can't be had here: it answers each request from
// another thread with a JSON text built from what it was asked.
package com.vpncore.client.core

import kotlin.concurrent.thread
import org.json.JSONObject

object Core {
    fun request(path: String, namespace: String, callback: (String) -> Unit) {
        thread(name = "core") {
            callback(JSONObject().put("path", path).put("namespace", namespace).toString())
        }
    }
}
