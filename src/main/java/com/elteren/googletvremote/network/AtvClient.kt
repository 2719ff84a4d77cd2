/*
 * Drives an Android TV remote session over TLS sockets, with a pairing flow as the fallback when
 * the remote port will not serve this client. connect opens the remote port and waits for a first
 * frame. If that read fails or the handshake is rejected, it switches to startPairingInternal.
 * That exchange ends in PairingRequired, and submitPairingPin then sends the PIN-derived secret
 * and calls connect again. A reader coroutine feeds each incoming frame to
 * handleIncomingRemotePacket, while the send methods write to the stored remote stream. The socket
 * and stream fields are cleared only through closeRemote and closePairing, and every step reports
 * progress through the state flow.
 */
package com.elteren.googletvremote.network

import android.os.Build
import com.elteren.googletvremote.protocol.AtvProtocol
import com.elteren.googletvremote.protocol.CertManager
import com.elteren.googletvremote.protocol.ProtoWire
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plain-socket Android TV remote client.
 * TLS over TCP 6466 (remote) / 6467 (pairing), protobuf wire protocol.
 */
class AtvClient(
    private val certManager: CertManager,
    private val scope: CoroutineScope
) {
    /**
     * Single source of status for observers: each public action ends by writing Disconnected,
     * Connecting, Connected, PairingRequired or Error here.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Remote fields are set together only after the TV has sent a first frame; send methods treat
     * a null remoteOut as no session and return without doing anything.
     */
    private var remoteSocket: SSLSocket? = null
    private var pairingSocket: SSLSocket? = null
    private var remoteIn: InputStream? = null
    private var remoteOut: OutputStream? = null
    private var pairingIn: InputStream? = null
    private var pairingOut: OutputStream? = null
    /**
     * Kept with the pairing streams so submitPairingPin can hash the TV certificate with the PIN
     * on the same still-open socket.
     */
    private var pairingServerCert: X509Certificate? = null

    private var readerJob: Job? = null
    /**
     * imeCounter rises by one per IME edit sent; fieldCounter and currentTextValue mirror the TV's
     * latest text field status so appended text builds on the field's real content.
     */
    @Volatile private var imeCounter = 0
    @Volatile private var fieldCounter = 0
    @Volatile private var currentTextValue = ""

    private var currentHost = ""
    private var currentName = ""

    /**
     * Runs on IO and closes any earlier remote and pairing session first; a blank name falls back
     * to the trimmed host.
     */
    fun connect(host: String, name: String = host) {
        currentHost = host.trim()
        currentName = name.ifBlank { currentHost }
        scope.launch(Dispatchers.IO) {
            closeRemote()
            closePairing()
            _state.value = ConnectionState.Connecting(currentHost, currentName)
            var created: SSLSocket? = null
            try {
                certManager.ensureInitialized()
                // Held outside the try so either catch can close a socket that failed before being
                // stored in remoteSocket.
                val socket = (certManager.sslContext.socketFactory.createSocket() as SSLSocket).also { created = it }
                // Connect waits at most 6000 ms; no read timeout is set on this socket, so the
                // reads below wait until data arrives or the socket closes.
                socket.connect(InetSocketAddress(currentHost, PORT_REMOTE), SOCKET_TIMEOUT_MS)
                socket.keepAlive = true
                socket.tcpNoDelay = true
                socket.startHandshake()

                val inp = socket.inputStream
                val out = socket.outputStream

                // No first frame from the TV: fall back to pairing
                val firstPacket = try {
                    ProtoWire.readPacket(inp)
                } catch (e: Exception) {
                    socket.close()
                    startPairingInternal(currentHost, currentName)
                    // Returning here skips storing the streams and starting the reader.
                    return@launch
                }

                remoteSocket = socket
                remoteIn = inp
                remoteOut = out
                _state.value = ConnectionState.Connected(currentHost, currentName)

                // Handled after the state becomes Connected, because handleIncomingRemotePacket
                // copies model, app and text field details only into a Connected state.
                handleIncomingRemotePacket(firstPacket, out)

                // Loops until cancelled or a read throws; closeRemote cancels this job before
                // closing the socket, so the resulting read failure sees isActive false and does
                // not overwrite the state with Error.
                readerJob = scope.launch(Dispatchers.IO) {
                    try {
                        while (isActive && !socket.isClosed) {
                            val packet = ProtoWire.readPacket(inp)
                            handleIncomingRemotePacket(packet, out)
                        }
                    } catch (e: Exception) {
                        if (isActive) {
                            _state.value = ConnectionState.Error(
                                "Disconnected from $currentName (${e.localizedMessage ?: "Connection closed"})",
                                currentHost,
                                currentName
                            )
                        }
                    }
                }
            } catch (e: SSLHandshakeException) {
                // A rejected TLS handshake leads to pairing instead of an error state.
                created?.close()
                startPairingInternal(currentHost, currentName)
            } catch (e: Exception) {
                created?.close()
                _state.value = ConnectionState.Error(
                    "Could not connect to $currentHost: ${e.localizedMessage ?: e.javaClass.simpleName}",
                    currentHost,
                    currentName
                )
            }
        }
    }

    /**
     * Ignored for a blank host; by default it repeats pairing with the last host and name after
     * dropping any remote session.
     */
    fun startPairing(host: String = currentHost, name: String = currentName) {
        if (host.isBlank()) return
        currentHost = host.trim()
        currentName = name.ifBlank { currentHost }
        scope.launch(Dispatchers.IO) {
            closeRemote()
            startPairingInternal(currentHost, currentName)
        }
    }

    /**
     * Sends request, option and configuration in that order, and each reply must carry STATUS_OK;
     * the socket stays open afterwards so the PIN step can reuse it.
     */
    private suspend fun startPairingInternal(host: String, name: String) = withContext(Dispatchers.IO) {
        closePairing()
        _state.value = ConnectionState.Connecting(host, name)
        var created: SSLSocket? = null
        try {
            certManager.ensureInitialized()
            val socket = (certManager.sslContext.socketFactory.createSocket() as SSLSocket).also { created = it }
            socket.connect(InetSocketAddress(host, PORT_PAIRING), SOCKET_TIMEOUT_MS)
            // A 30 s read timeout makes a TV that stops answering during pairing throw into the
            // catch instead of blocking.
            socket.soTimeout = 30_000
            socket.startHandshake()

            // The peer's first certificate is the one hashed with the PIN later.
            val serverCert = socket.session.peerCertificates.firstOrNull() as? X509Certificate
                ?: throw IllegalStateException("No X509 certificate received from TV")
            val inp = socket.inputStream
            val out = socket.outputStream

            // Maker and model joined by a space; if both are blank the trimmed result is empty and
            // the fixed name is sent.
            val clientModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Google TV Remote" }
            ProtoWire.writePacket(out, AtvProtocol.buildPairingRequest(clientModel))
            val rspRequest = AtvProtocol.parsePairingMessage(ProtoWire.readPacket(inp))
            if (rspRequest.status != AtvProtocol.STATUS_OK) {
                throw IllegalStateException("Pairing request rejected (status ${rspRequest.status})")
            }

            ProtoWire.writePacket(out, AtvProtocol.buildPairingOption())
            val rspOption = AtvProtocol.parsePairingMessage(ProtoWire.readPacket(inp))
            if (rspOption.status != AtvProtocol.STATUS_OK) {
                throw IllegalStateException("Pairing option rejected (status ${rspOption.status})")
            }

            ProtoWire.writePacket(out, AtvProtocol.buildPairingConfiguration())
            val rspConfig = AtvProtocol.parsePairingMessage(ProtoWire.readPacket(inp))
            if (rspConfig.status != AtvProtocol.STATUS_OK) {
                throw IllegalStateException("Pairing config rejected (status ${rspConfig.status})")
            }

            // The session is stored only after all three steps succeed. The catch clears any
            // partial state and closes the socket.
            pairingSocket = socket
            pairingIn = inp
            pairingOut = out
            pairingServerCert = serverCert
            _state.value = ConnectionState.PairingRequired(host, name)
        } catch (e: Exception) {
            // Closes the new socket and clears any pairing fields, so a later submitPairingPin
            // restarts pairing.
            created?.close()
            closePairing()
            _state.value = ConnectionState.Error(
                "Pairing failed with $host: ${e.localizedMessage ?: e.javaClass.simpleName}",
                host,
                name
            )
        }
    }

    /**
     * Example: " 1a2b3c " becomes "1A2B3C" and passes, while "12345" (length) or "12G456" (G) only
     * sets a message and touches no socket.
     */
    fun submitPairingPin(pin: String) {
        val cleanPin = pin.trim().uppercase(Locale.ROOT)
        if (cleanPin.length != 6 || cleanPin.any { it !in '0'..'9' && it !in 'A'..'F' }) {
            _state.value = ConnectionState.PairingRequired(
                currentHost, currentName, "PIN must be 6 hexadecimal characters (0-9, A-F)"
            )
            return
        }
        scope.launch(Dispatchers.IO) {
            val out = pairingOut
            val inp = pairingIn
            val serverCert = pairingServerCert
            // Without a live pairing session the PIN is dropped and a fresh pairing starts, which
            // shows a new code.
            if (out == null || inp == null || serverCert == null) {
                startPairingInternal(currentHost, currentName)
                return@launch
            }

            try {
                // The secret is derived by CertManager from the TV certificate and the cleaned
                // PIN.
                val secretHash = certManager.computePairingSecretHash(serverCert, cleanPin)
                ProtoWire.writePacket(out, AtvProtocol.buildPairingSecret(secretHash))
                val secretResponse = AtvProtocol.parsePairingMessage(ProtoWire.readPacket(inp))

                // Success needs both OK status and a secret ack; the pairing socket is then closed
                // and, after a 400 ms pause, the remote port is tried again.
                if (secretResponse.status == AtvProtocol.STATUS_OK && secretResponse.hasSecretAck) {
                    closePairing()
                    delay(400)
                    connect(currentHost, currentName)
                } else {
                    closePairing()
                    // The message is written after the restart, because startPairingInternal sets
                    // PairingRequired without one.
                    startPairingInternal(currentHost, currentName)
                    _state.value = ConnectionState.PairingRequired(
                        currentHost,
                        currentName,
                        "Incorrect PIN (status ${secretResponse.status}). A new code is shown on your TV."
                    )
                }
            } catch (e: Exception) {
                closePairing()
                startPairingInternal(currentHost, currentName)
                _state.value = ConnectionState.PairingRequired(
                    currentHost,
                    currentName,
                    "PIN verification failed (${e.localizedMessage}). Enter the new code shown on TV."
                )
            }
        }
    }

    /**
     * Replies on the same stream to configure, set-active and ping frames, records text field
     * status, then merges the frame's details into a Connected state; the value 622 goes to both
     * the configure and set-active builders.
     */
    private fun handleIncomingRemotePacket(packet: ByteArray, out: OutputStream) {
        val msg = AtvProtocol.parseRemoteMessage(packet)

        if (msg.hasConfigure) {
            val clientModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android Phone" }
            val vendor = Build.MANUFACTURER.ifBlank { "Google" }
            ProtoWire.writePacket(out, AtvProtocol.buildRemoteConfigure(622, clientModel, vendor))
        }
        if (msg.hasSetActive) {
            ProtoWire.writePacket(out, AtvProtocol.buildRemoteSetActive(622))
        }
        msg.pingRequestVal1?.let { ping ->
            ProtoWire.writePacket(out, AtvProtocol.buildRemotePingResponse(ping))
        }

        // Resets the local text tracking so the next appended sendText starts from the TV's
        // current value and field counter.
        msg.textFieldStatus?.let { tf ->
            fieldCounter = tf.counterField
            currentTextValue = tf.value
        }

        // Absent fields keep their previous values; in any state other than Connected these
        // details are dropped.
        val current = _state.value
        if (current is ConnectionState.Connected) {
            _state.value = current.copy(
                tvModel = msg.tvModel ?: current.tvModel,
                activeApp = msg.currentAppPackage ?: current.activeApp,
                activeTextField = msg.textFieldStatus ?: current.activeTextField
            )
        }
    }

    /**
     * Does nothing without a remote session; a failed write turns into an Error state but leaves
     * the reader running.
     */
    fun sendKey(keyCode: Int, direction: Int = AtvProtocol.DIRECTION_SHORT) {
        scope.launch(Dispatchers.IO) {
            val out = remoteOut ?: return@launch
            try {
                ProtoWire.writePacket(out, AtvProtocol.buildRemoteKeyInject(keyCode, direction))
            } catch (e: Exception) {
                _state.value = ConnectionState.Error(
                    "Connection lost: ${e.localizedMessage}",
                    currentHost,
                    currentName
                )
            }
        }
    }

    fun sendText(text: String, replaceFullField: Boolean = false) {
        // Empty text is only sent when replacing the whole field, which clears it.
        if (text.isEmpty() && !replaceFullField) return

        scope.launch(Dispatchers.IO) {
            val out = remoteOut ?: return@launch
            try {
                // One send at a time, so each builds on the last value and goes out in counter order.
                synchronized(this@AtvClient) {
                    val nextCounter = ++imeCounter
                    // Example: with "ab" stored and text "c", "abc" is sent and its length 3 fills
                    // both of the last two arguments; with replaceFullField the text replaces the
                    // value outright.
                    val newValue = if (replaceFullField) text else currentTextValue + text
                    currentTextValue = newValue

                    val packet = AtvProtocol.buildRemoteImeBatchEdit(
                        nextCounter,
                        fieldCounter,
                        newValue,
                        1,
                        newValue.length,
                        newValue.length
                    )
                    ProtoWire.writePacket(out, packet)

                    // Fallback for single characters if IME batch edit doesn't apply
                    if (!replaceFullField && text.length == 1 && fieldCounter == 0) {
                        // Only for one appended character while no nonzero field counter has been
                        // seen; characters without a key code are skipped.
                        AtvProtocol.charToKeyCode(text[0])?.let { code ->
                            ProtoWire.writePacket(
                                out, AtvProtocol.buildRemoteKeyInject(code, AtvProtocol.DIRECTION_SHORT)
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                _state.value = ConnectionState.Error(
                    "Failed to send text: ${e.localizedMessage}",
                    currentHost,
                    currentName
                )
            }
        }
    }

    /**
     * Sends one short key press per mappable character, 45 ms apart, so "ab" takes about 90 ms,
     * then optionally Enter; failures are ignored and leave the state unchanged.
     */
    fun sendTextAsKeyEvents(text: String, submitEnter: Boolean = false) {
        scope.launch(Dispatchers.IO) {
            val out = remoteOut ?: return@launch
            try {
                for (ch in text) {
                    AtvProtocol.charToKeyCode(ch)?.let { code ->
                        ProtoWire.writePacket(
                            out, AtvProtocol.buildRemoteKeyInject(code, AtvProtocol.DIRECTION_SHORT)
                        )
                        delay(45)
                    }
                }
                if (submitEnter) {
                    ProtoWire.writePacket(
                        out,
                        AtvProtocol.buildRemoteKeyInject(AtvProtocol.KEYCODE_ENTER, AtvProtocol.DIRECTION_SHORT)
                    )
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Closes both sessions on IO and always ends in Disconnected.
     */
    fun disconnect() {
        scope.launch(Dispatchers.IO) {
            closeRemote()
            closePairing()
            _state.value = ConnectionState.Disconnected
        }
    }

    /**
     * Close errors are ignored; nulling the fields is what marks pairing as inactive for
     * submitPairingPin.
     */
    private fun closePairing() {
        try { pairingSocket?.close() } catch (_: Exception) {}
        pairingSocket = null
        pairingIn = null
        pairingOut = null
        pairingServerCert = null
    }

    private fun closeRemote() {
        // Cancelled before the socket closes, which keeps the reader from reporting the close as
        // an Error.
        readerJob?.cancel()
        readerJob = null
        try { remoteSocket?.close() } catch (_: Exception) {}
        remoteSocket = null
        remoteIn = null
        remoteOut = null
    }

    companion object {
        /**
         * Pairing and remote use separate ports; connect tries 6466 first and falls back to 6467.
         */
        const val PORT_PAIRING = 6467
        const val PORT_REMOTE = 6466
        private const val SOCKET_TIMEOUT_MS = 6000
    }
}
