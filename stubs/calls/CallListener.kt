// Stand-in for an outside listener handed to the call stubs.
package calls

class CallListener
