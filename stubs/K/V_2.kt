// Stand-in for an outside listener handed to the call stubs.
package K

class V_2
