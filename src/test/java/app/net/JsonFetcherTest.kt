/*
 * Exercises JsonFetcher's overloads, each run as a suspend block. They cover a JSON GET over HTTPS
 * to a MockWebServer that reports through success and error callbacks, blocks serialized by a
 * SerialRunner's mutex, calls through CallStub and CallOwner, and opening a channel on a
 * DeviceClient. setUp replaces the process-wide default SSL socket factory with one that trusts
 * the server's own certificate, and tearDown puts the saved one back.
 */
package app.net

import api.JsonRequest
import calls.CallListener
import calls.CallOwner
import calls.CallRequest
import calls.CallStub
import device.ChannelConfig
import device.DeviceClient
import device.Link
import device.OpenOutcome
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonFetcherTest {
    private val server = MockWebServer()
    /**
     * Saved before setUp replaces it, so later tests get the usual factory back.
     */
    private val defaultFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun setUp() {
        // The certificate names localhost, the host that server.url hands out.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.start()
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.close()
    }

    // Runs kind 1 against url and returns what reached onSuccess or onError.
    private fun fetch(url: String): Pair<JSONObject?, String?> = runBlocking {
        var json: JSONObject? = null
        var error: String? = null
        // The header map carries only X-Token. Each callback stores into a local, and the returned
        // pair shows which callback fired.
        withContext(Dispatchers.IO, JsonFetcher(JsonRequest(url), mapOf("X-Token" to "t1"), { json = it }, { error = it }))
        json to error
    }

    @Test
    fun jsonGetReachesOnSuccess() {
        server.enqueue(MockResponse.Builder().code(200).body("{\"version\":\n 7}").build())
        val (json, error) = fetch(server.url("/info").toString())
        assertEquals(7, json!!.getInt("version"))
        assertNull(error)
        val request = server.takeRequest()
        assertEquals("t1", request.headers["X-Token"])
        // Accept is not in the header map, so the test expects the request to add it itself.
        assertEquals("application/json", request.headers["Accept"])
    }

    @Test
    fun badCodesAndExceptionsReachOnError() {
        server.enqueue(MockResponse.Builder().code(404).build())
        // A 404 gives no JSON and an error text that includes the code.
        assertEquals(null to "Bad response code: 404", fetch(server.url("/").toString()))

        server.enqueue(MockResponse.Builder().code(200).body("not json").build())
        val (json, error) = fetch(server.url("/").toString())
        assertNull(json)
        assertTrue(error!!.contains("cannot be converted to JSONObject"))

        // The address is taken before the server closes, so the request cannot connect; any
        // non-empty error passes.
        val closed = server.url("/").toString()
        server.close()
        assertTrue(fetch(closed).second!!.isNotEmpty())
    }

    @Test
    fun blocksOnOneRunnerNeverOverlap() = runBlocking {
        val runner = SerialRunner()
        // running counts the blocks inside at once and most keeps the peak, which stays 1 only if
        // the mutex admits one block at a time.
        var running = 0
        var most = 0
        val blocks = List(3) {
            async(Dispatchers.Default, block = JsonFetcher(runner) {
                running++
                most = maxOf(most, running)
                // The pause gives other blocks time to enter if the mutex did not hold them off.
                delay(20)
                running--
            })
        }
        blocks.awaitAll()
        assertEquals(1, most)

        // The exception passes through unchanged and the mutex is released afterwards.
        val thrown = runCatching { coroutineScope(JsonFetcher(runner) { throw IllegalStateException("boom") }) }
        assertEquals("boom", thrown.exceptionOrNull()?.message)
        assertFalse(runner.mutex.isLocked)
    }

    @Test
    fun stubCallsReturnWhatTheStubAnswers() = runBlocking {
        val stub = CallStub()
        val parameters = mapOf("a" to "1")
        val request = CallRequest()
        val listener = CallListener()
        val lists = listOf<Any>(1)
        // The stub hands its three arguments back as a Triple, with or without the trailing
        // number.
        assertEquals(Triple(parameters, request, listener), coroutineScope(JsonFetcher(stub, parameters, request, listener, 2)))
        assertEquals(Triple(parameters, request, listener), coroutineScope(JsonFetcher(stub, parameters, request, listener)))
        assertEquals(Triple(lists, lists, lists), coroutineScope(JsonFetcher(stub, lists, lists, lists, 4)))
        // CallOwner's call returns Unit.
        assertEquals(Unit, coroutineScope(JsonFetcher(CallOwner(), request, parameters, listener)))
    }

    @Test
    fun channelOpensOnlyWhenTheClientKnowsIt() = runBlocking {
        val client = DeviceClient(listOf("usb0", "usb1", "usb2"), failing = listOf("usb2"))
        // usb1 is second in the client's list, and the test expects handle 1 with a Link
        // connection.
        val opened = coroutineScope(JsonFetcher(client, "usb1", ChannelConfig())) as OpenOutcome
        assertEquals(1, opened.handle)
        assertTrue(opened.connection is Link)
        // A name the client does not list gives an OpenOutcome with both fields null.
        assertEquals(OpenOutcome(null, null), coroutineScope(JsonFetcher(client, "eth9", ChannelConfig())))
        // A device that fails while opening gives the failed result rather than a wait without end.
        assertEquals(OpenOutcome(null, null), withTimeout(2000) { coroutineScope(JsonFetcher(client, "usb2", ChannelConfig())) })
    }
}
