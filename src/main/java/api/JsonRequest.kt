/*
 * Holds a request's address as a string; urlOf parses it into a URL and throws
 * MalformedURLException if the address is malformed.
 */
package api

import java.net.URL

class JsonRequest(val url: String) {
    companion object {
        fun urlOf(request: JsonRequest): URL = URL(request.url)
    }
}
