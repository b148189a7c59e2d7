/*
 * Holds nothing but the context it is given.
 */
package settings

import android.content.Context

class PreferenceWriter(val context: Context)
