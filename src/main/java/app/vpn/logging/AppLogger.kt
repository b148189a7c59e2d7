/*
 * Keeps the application context for code that has no context of its own, and writes errors to
 * logcat under one tag.
 */
package app.vpn.logging

import android.content.Context
import android.util.Log

object AppLogger {
    private const val TAG = "vpncore"

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /**
     * Throws if init has not run yet.
     */
    fun context(): Context = appContext

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
