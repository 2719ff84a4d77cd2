package com.elteren.googletvremote.network

import com.elteren.googletvremote.protocol.CertManager
import com.elteren.googletvremote.stubs.TvStandIn
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtvClientTest {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val client = AtvClient(CertManager(Files.createTempDirectory("app-files").toFile()), scope)

    @After fun stop() = scope.cancel()

    private inline fun <reified T : ConnectionState> await(crossinline test: (T) -> Boolean = { true }): T = runBlocking {
        withTimeout(15_000) { client.state.first { it is T && test(it) } as T }
    }

    @Test fun unpairedConnectPairsAndAWrongPinStartsPairingAgain() {
        TvStandIn().use { tv ->
            client.connect("127.0.0.1", "Den")
            await<ConnectionState.PairingRequired>()
            val firstCode = tv.code!!
            // The same first byte with another tail gives another hash, which the TV refuses.
            val wrongPin = firstCode.take(2) + "%04X".format((firstCode.takeLast(4).toInt(16) + 1) % 0x10000)
            client.submitPairingPin(wrongPin)
            val retry = await<ConnectionState.PairingRequired> { it.message != null }
            assertTrue(retry.message, retry.message!!.startsWith("Incorrect PIN (status 402)"))
            assertNotEquals(firstCode, tv.code)
            client.submitPairingPin(" ${tv.code!!.lowercase()} ")
            val connected = await<ConnectionState.Connected> { it.activeTextField != null }
            assertEquals(ConnectionState.Connected("127.0.0.1", "Den", tv.model, tv.app, connected.activeTextField), connected)
            assertEquals("Search", connected.activeTextField!!.label)
            // Quick typing: each send carries the whole field, so none may lose another's letter.
            repeat(20) { client.sendText("a") }
            runBlocking { withTimeout(15_000) { while (tv.texts.size < 20) delay(20) } }
            assertEquals((1..20).map { "a".repeat(it) }, tv.texts)
        }
    }

    @Test fun aTvThatCannotBeReachedGivesAnError() {
        client.connect("127.0.0.1", "Den")
        val error = await<ConnectionState.Error>()
        assertTrue(error.message, error.message.startsWith("Could not connect to 127.0.0.1"))
    }
}
