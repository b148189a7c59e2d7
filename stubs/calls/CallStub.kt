// Stand-in for an outside call stub: each call returns a Deferred already completed with what it
// was sent.
package calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class CallStub {
    fun l(parameters: Map<String, String>, request: CallRequest, listener: CallListener): Deferred<Any> =
        CompletableDeferred(Triple(parameters, request, listener))

    fun j(parameters: Map<String, String>, request: CallRequest, listener: CallListener): Deferred<Any> =
        l(parameters, request, listener)

    fun d(first: List<Any>, second: List<Any>, third: List<Any>): Deferred<Any> =
        CompletableDeferred(Triple(first, second, third))

    companion object {
        fun m(stub: CallStub): CallStub = stub
    }
}

class CallOwner {
    companion object {
        fun m(owner: CallOwner, request: CallRequest, parameters: Map<String, String>, listener: CallListener): Deferred<Any> =
            CompletableDeferred(Triple(request, parameters, listener))
    }
}

// A request sent through the stubs.
class CallRequest
