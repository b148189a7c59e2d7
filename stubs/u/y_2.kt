// Stand-in for an outside call stub: each call returns a Deferred already completed with what it
// was sent.
package u

import K.V_2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class y_2 {
    fun l(parameters: Map<String, String>, request: c0_2, listener: V_2): Deferred<Any> =
        CompletableDeferred(Triple(parameters, request, listener))

    fun j(parameters: Map<String, String>, request: c0_2, listener: V_2): Deferred<Any> =
        l(parameters, request, listener)

    fun d(first: List<Any>, second: List<Any>, third: List<Any>): Deferred<Any> =
        CompletableDeferred(Triple(first, second, third))

    companion object {
        fun m(stub: y_2): y_2 = stub
    }
}

class m0_2 {
    companion object {
        fun m(owner: m0_2, request: c0_2, parameters: Map<String, String>, listener: V_2): Deferred<Any> =
            CompletableDeferred(Triple(request, parameters, listener))
    }
}

// A request sent through the stubs.
class c0_2
