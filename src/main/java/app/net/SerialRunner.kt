/*
 * Holds a mutex, a new one unless one is passed in, that the JsonFetcher blocks sharing this
 * runner take in turn.
 */
package app.net

import kotlinx.coroutines.sync.Mutex

class SerialRunner(val mutex: Mutex = Mutex())
