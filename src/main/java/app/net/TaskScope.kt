/*
 * Pairs a coroutine scope with the context that work started in it should use.
 */
package app.net

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class TaskScope(val scope: CoroutineScope, val context: CoroutineContext)
