package com.elteren.googletvremote.network

import com.elteren.googletvremote.protocol.AtvProtocol

/** Each phase of AtvClient's connection to one TV. */
sealed class ConnectionState {
    data object Disconnected : ConnectionState()

    data class Connecting(val host: String, val name: String) : ConnectionState()

    data class Connected(
        val host: String,
        val name: String,
        val tvModel: String? = null,
        val activeApp: String? = null,
        val activeTextField: AtvProtocol.TextFieldStatus? = null
    ) : ConnectionState()

    /** The TV shows a code; [message] tells why the last PIN was not taken. */
    data class PairingRequired(val host: String, val name: String, val message: String? = null) : ConnectionState()

    data class Error(val message: String, val host: String, val name: String) : ConnectionState()
}
