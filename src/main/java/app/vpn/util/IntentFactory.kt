/*
 * Builds an explicit intent for a service class from the context AppLogger stores, so
 * AppLogger.init must run first.
 */
package app.vpn.util

import android.content.Intent
import app.vpn.logging.AppLogger
import kotlin.reflect.KClass

object IntentFactory {
    fun create(service: KClass<*>): Intent = Intent(AppLogger.context(), service.java)
}
