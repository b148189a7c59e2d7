/*
 * Builds the process's single Preferences DataStore on first use, backed by
 * settings.preferences_pb in the app's files directory, and hands the same instance to every later
 * call.
 */
package settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

object SettingsStore {
    // DataStore allows one instance per file in a process.
    @Volatile
    private var store: DataStore<Preferences>? = null

    /**
     * The check is done twice. The volatile read skips the lock once the store exists, and the
     * second check inside the lock stops a thread that waited there from building another store.
     * The contexts of later callers are ignored.
     */
    fun get(context: Context): DataStore<Preferences> = store ?: synchronized(this) {
        store ?: PreferenceDataStoreFactory.create {
            File(context.applicationContext.filesDir, "settings.preferences_pb")
        }.also { store = it }
    }
}
