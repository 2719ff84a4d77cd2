/*
 * Builds and parses the protobuf messages of the Android TV remote protocol, for both pairing and
 * remote control. Each builder passes a lambda to buildProto that writes numbered fields, nesting
 * sub-messages through writeMessage, and returns the encoded bytes; no state is kept between
 * calls. The two parsers walk a ProtoReader tag by tag, pick out a few field numbers, skip all
 * other fields by wire type, and fold what they found into a flat data class of flags and values.
 * Every pairing builder writes protocol version 2 and status 200 before its one sub-message, while
 * remote builders write only the sub-message.
 */
package com.elteren.googletvremote.protocol

/**
 * Google TV (Android TV) Remote Protocol v2 — message builders and parsers.
 */
object AtvProtocol {

    /**
     * Written as the status field of every outgoing pairing message; parsePairingMessage reports
     * the peer's status but does not compare it with this value.
     */
    const val STATUS_OK = 200
    // Role type
    const val ROLE_TYPE_INPUT = 1

    // Encoding types
    const val ENCODING_TYPE_HEXADECIMAL = 3

    // Key codes for remote inject
    const val KEYCODE_HOME = 3
    const val KEYCODE_BACK = 4
    const val KEYCODE_DPAD_UP = 19
    const val KEYCODE_DPAD_DOWN = 20
    const val KEYCODE_DPAD_LEFT = 21
    const val KEYCODE_DPAD_RIGHT = 22
    const val KEYCODE_DPAD_CENTER = 23
    const val KEYCODE_VOLUME_UP = 24
    const val KEYCODE_VOLUME_DOWN = 25
    const val KEYCODE_POWER = 26
    const val KEYCODE_MEDIA_FAST_FORWARD = 90
    const val KEYCODE_MEDIA_REWIND = 89
    const val KEYCODE_MEDIA_PLAY_PAUSE = 85
    const val KEYCODE_MEDIA_PREVIOUS = 88
    const val KEYCODE_MEDIA_NEXT = 87
    const val KEYCODE_MEDIA_STOP = 86
    /**
     * Android defines 91 and 164 as two distinct key codes, so KEYCODE_MUTE and
     * KEYCODE_VOLUME_MUTE inject different keys.
     */
    const val KEYCODE_MUTE = 91
    const val KEYCODE_SPACE = 62
    const val KEYCODE_ENTER = 66
    const val KEYCODE_DEL = 67
    const val KEYCODE_SETTINGS = 176
    const val KEYCODE_TV_INPUT = 178
    const val KEYCODE_VOLUME_MUTE = 164

    // Direction codes
    const val DIRECTION_START_LONG = 1
    const val DIRECTION_END_LONG = 2
    /**
     * DIRECTION_SHORT is the default of buildRemoteKeyInject; this object only defines the two
     * long-press values and uses neither of them.
     */
    const val DIRECTION_SHORT = 3

    // ──────────────── Pairing protocol builders ────────────────

    /**
     * Build PairingRequest (field 10 of PairingMessage).
     * PairingRequest { service_name=1, client_name=2 }
     */
    fun buildPairingRequest(
        clientName: String = "Google TV Remote", serviceName: String = "androidtvremote2"
    ): ByteArray = buildProto {
        // The outer PairingMessage fields 1 and 2 come before the sub-message, the same as in the
        // other three pairing builders.
        writeInt32(1, 2) // protocol_version
        writeInt32(2, STATUS_OK) // status
        writeMessage(10) { // pairing_request
            writeString(1, serviceName) // service_name
            writeString(2, clientName) // client_name
        }
    }

    /**
     * Build PairingOption (field 20 of PairingMessage).
     * PairingOption {
     *   input_encodings=1,
     *   preferred_role=3
     * }
     * PairingEncoding { type=1, symbol_length=2 }
     */
    fun buildPairingOption(): ByteArray = buildProto {
        writeInt32(1, 2)
        writeInt32(2, STATUS_OK)
        // The same hexadecimal encoding of length 6 and the same input role are repeated in
        // buildPairingConfiguration, so a change to one should be checked against the other.
        writeMessage(20) { // pairing_option
            // input_encoding → HEXADECIMAL, 6 nibbles
            writeMessage(1) { // input_encoding
                writeInt32(1, ENCODING_TYPE_HEXADECIMAL)
                writeInt32(2, 6) // symbol_length
            }
            writeInt32(3, ROLE_TYPE_INPUT) // preferred_role
        }
    }

    /**
     * Build PairingConfiguration (field 30 of PairingMessage).
     * PairingConfiguration { encoding=1, client_role=2 }
     * PairingEncoding { type=1, symbol_length=2 }
     */
    fun buildPairingConfiguration(): ByteArray = buildProto {
        writeInt32(1, 2)
        writeInt32(2, STATUS_OK)
        writeMessage(30) { // pairing_configuration
            writeMessage(1) { // encoding
                writeInt32(1, ENCODING_TYPE_HEXADECIMAL)
                writeInt32(2, 6) // symbol_length
            }
            // Here the role sits in field 2, while in PairingOption the preferred role is field 3.
            writeInt32(2, ROLE_TYPE_INPUT) // client_role
        }
    }

    /**
     * Build PairingSecret (field 40 of PairingMessage).
     * PairingSecret { secret=1 (bytes) }
     */
    fun buildPairingSecret(secretHash: ByteArray): ByteArray = buildProto {
        writeInt32(1, 2)
        writeInt32(2, STATUS_OK)
        writeMessage(40) { // pairing_secret
            // The bytes are written unchanged as a length-delimited field; no hashing happens
            // here, so the caller must pass the finished secret.
            writeBytes(1, secretHash)
        }
    }

    /**
     * Parse PairingMessage response and extract version, status and which
     * inner messages are present.
     */
    fun parsePairingMessage(bytes: ByteArray): ParsedPairingMessage {
        // Defaults cover absent fields: with no field 1 the version stays 2, and with no field 2
        // the status stays 0, which never equals STATUS_OK.
        val reader = ProtoReader(bytes)
        var protocolVersion = 2
        var status = 0
        var hasRequestAck = false
        var hasOption = false
        var hasConfigAck = false
        var hasSecretAck = false

        // readTag returns null at the end of input, which is the only way out of this loop.
        while (true) {
            val tag = reader.readTag() ?: break
            val (fieldNumber, wireType) = tag
            when (fieldNumber) {
                // Fields 1 and 2 are read as varints without checking the wire type; toInt keeps
                // only the low 32 bits of the Long.
                1 -> protocolVersion = reader.readVarint().toInt()
                2 -> status = reader.readVarint().toInt()
                11 -> {
                    // Only presence is recorded for the acknowledgements and the option; their
                    // content is skipped. A repeated field just sets the same flag again.
                    hasRequestAck = true; reader.skip(wireType)
                }        // pairing_request_ack (field 11)
                20 -> {
                    hasOption = true; reader.skip(wireType)
                }            // pairing_option (field 20)
                31 -> {
                    hasConfigAck = true; reader.skip(wireType)
                }        // pairing_configuration_ack (field 31)
                41 -> {
                    hasSecretAck = true; reader.skip(wireType)
                }        // pairing_secret_ack (field 41)
                else -> reader.skip(wireType)
            }
        }
        return ParsedPairingMessage(
            protocolVersion, status, hasRequestAck, hasOption, hasConfigAck, hasSecretAck
        )
    }

    /**
     * The default values match the starting values used in parsePairingMessage, so an empty
     * message and a default instance compare equal.
     */
    data class ParsedPairingMessage(
        val protocolVersion: Int = 2,
        val status: Int = 0,
        val hasRequestAck: Boolean = false,
        val hasOption: Boolean = false,
        val hasConfigAck: Boolean = false,
        val hasSecretAck: Boolean = false
    )

    // ──────────────── Remote Control protocol builders ────────────────

    /**
     * Build RemoteConfigure.
     * RemoteConfigure { code1=1, device_info=2 }
     * RemoteDeviceInfo { model=1, vendor=2, unknown1=3, unknown2=4, package_name=5, app_version=6 }
     */
    fun buildRemoteConfigure(
        code1: Int = 622,
        model: String = "Android Phone",
        vendor: String = "Google",
        packageName: String = "com.elteren.googletvremote",
        appVersion: String = "1.0.0",
    ): ByteArray = buildProto {
        /**
         * RemoteConfigure is field 1 of the outer message; parseRemoteMessage reads the same field
         * number from the TV's reply.
         */
        writeMessage(1) { // remote_configure
            writeInt32(1, code1) // code1
            writeMessage(2) { // device_info
                writeString(1, model)
                writeString(2, vendor)
                // Fields 3 and 4 get fixed values and are not controlled by any parameter.
                writeInt32(3, 1)
                writeString(4, "1")
                writeString(5, packageName)
                writeString(6, appVersion)
            }
        }
    }

    /**
     * Build RemoteSetActive.
     * RemoteSetActive { active=1 (uint32) }
     */
    fun buildRemoteSetActive(active: Int = 622): ByteArray = buildProto {
        // Field 2 is remote_set_active; parseRemoteMessage records only its presence on incoming
        // messages.
        writeMessage(2) { // remote_set_active
            writeInt32(1, active)
        }
    }

    /**
     * Build RemotePingResponse.
     * RemotePingResponse { val1=1 (int32) }
     */
    fun buildRemotePingResponse(val1: Int): ByteArray = buildProto {
        // Incoming pings are read from field 8, whose field 1 parseRemoteMessage returns as
        // pingRequestVal1; this reply goes out in field 9.
        writeMessage(9) { // remote_ping_response
            writeInt32(1, val1)
        }
    }

    /**
     * Build RemoteKeyInject.
     * RemoteKeyInject { key_code=1, direction=2 }
     */
    fun buildRemoteKeyInject(keyCode: Int, direction: Int = DIRECTION_SHORT): ByteArray =
        buildProto {
            // Both the key code and the direction are written as plain varints, with no check
            // against the constants above.
            writeMessage(10) { // remote_key_inject
                writeInt32(1, keyCode)
                writeInt32(2, direction)
            }
        }

    /**
     * Build RemoteImeBatchEdit.
     * RemoteImeBatchEdit { ime_counter=1, field_counter=2, edit_info=3 }
     * Each edit_info: { insert=1, text_field_status=2 }
     * TextFieldStatus { start=1, end=2, value=3 (string) }
     *
     * Used to send a full phrase ("type into the focused text field").
     */
    fun buildRemoteImeBatchEdit(
        imeCounter: Int, fieldCounter: Int, text: String,
        insertMode: Int = 1,
        start: Int = text.length, end: Int = text.length,
    ): ByteArray = buildProto {
        // Outgoing batch edits use field 21, while parseRemoteMessage reads incoming batch edits
        // from field 22.
        writeMessage(21) { // remote_ime_batch_edit
            writeInt32(1, imeCounter) // ime_counter
            writeInt32(2, fieldCounter) // field_counter
            writeMessage(3) { // edit_info
                writeInt32(1, insertMode) // insert
                writeMessage(2) {// text_field_status
                    // With the default start and end, both equal text.length, so for "hello"
                    // start=5 and end=5, which puts the cursor after the sent text.
                    writeInt32(1, start) // start
                    writeInt32(2, end) // end
                    writeString(3, text) // value (the actual text)
                }
            }
        }
    }

    /**
     * Build RemoteAppLinkLaunchRequest.
     * RemoteAppLinkLaunchRequest { app_link=1 (string) }
     */
    fun buildRemoteAppLinkLaunch(appLink: String): ByteArray = buildProto {
        // The link string is passed through unchanged inside field 90.
        writeMessage(90) { // remote_app_link_launch_request
            writeString(1, appLink)
        }
    }

    /**
     * Relevant info extracted from an incoming RemoteMessage.
     */
    data class ParsedRemoteMessage(
        val hasConfigure: Boolean = false,
        val serverCode1: Int = 622,
        val tvModel: String? = null,
        val hasSetActive: Boolean = false,
        val pingRequestVal1: Int? = null,
        val hasStart: Boolean = false,
        val started: Boolean = false,
        val currentAppPackage: String? = null,
        val textFieldStatus: TextFieldStatus? = null,
        val hasError: Boolean = false
    )

    /**
     * Its properties come from TextFieldStatus fields 1, 2, 3, 4 and 6; parseTextFieldStatus skips
     * field 5 and any other field.
     */
    data class TextFieldStatus(
        val counterField: Int = 0,
        val value: String = "",
        val start: Int = 0,
        val end: Int = 0,
        val label: String = ""
    )

    /**
     * Decodes one RemoteMessage by descending into the known sub-messages with readNested and
     * keeping only selected values. When a field repeats, the later occurrence wins, because each
     * branch overwrites its variable.
     */
    fun parseRemoteMessage(bytes: ByteArray): ParsedRemoteMessage {
        val reader = ProtoReader(bytes)
        var hasConfigure = false
        /**
         * Stays 622 when no configure message or no code1 field is present, so hasConfigure, not
         * this value, shows whether the TV sent one.
         */
        var serverCode1 = 622
        var tvModel: String? = null
        var hasSetActive = false
        var pingVal1: Int? = null
        var hasStart = false
        var started = false
        var currentAppPackage: String? = null
        var textFieldStatus: TextFieldStatus? = null
        var hasError = false

        while (true) {
            val tag = reader.readTag() ?: break
            val (fieldNumber, wireType) = tag
            when (fieldNumber) {
                1 -> { // remote_configure
                    hasConfigure = true
                    // The nested reader covers only this sub-message, so its loop ends at the
                    // sub-message boundary and the outer loop continues afterwards.
                    val sub = reader.readNested()
                    while (true) {
                        val st = sub.readTag() ?: break
                        when (st.first) {
                            1 -> serverCode1 = sub.readVarint().toInt()
                            2 -> { // device_info
                                val dev = sub.readNested()
                                while (true) {
                                    val dt = dev.readTag() ?: break
                                    when (dt.first) {
                                        // Only the model string is taken from device_info; vendor,
                                        // package and version fields are skipped.
                                        1 -> tvModel = dev.readString()
                                        else -> dev.skip(dt.second)
                                    }
                                }
                            }

                            else -> sub.skip(st.second)
                        }
                    }
                }

                2 -> { // remote_set_active
                    hasSetActive = true; reader.skip(wireType)
                }

                // The error's content is discarded and only the flag is reported.
                3 -> { // remote_error
                    hasError = true; reader.skip(wireType)
                }

                8 -> { // remote_ping_request
                    val sub = reader.readNested()
                    var v1 = 0
                    while (true) {
                        val st = sub.readTag() ?: break
                        when (st.first) {
                            1 -> v1 = sub.readVarint().toInt()
                            else -> sub.skip(st.second)
                        }
                    }
                    // A ping without field 1 still yields a non-null 0, so null in pingRequestVal1
                    // means no ping request arrived at all.
                    pingVal1 = v1
                }

                20 -> { // remote_ime_key_inject
                    val sub = reader.readNested()
                    while (true) {
                        val st = sub.readTag() ?: break
                        when (st.first) {
                            1 -> { // app_info
                                val app = sub.readNested()
                                while (true) {
                                    val at = app.readTag() ?: break
                                    when (at.first) {
                                        // A value counts as a package only if it contains a dot;
                                        // e.g. "com.example.app" is kept while "Home" is ignored,
                                        // and a later valid value replaces an earlier one.
                                        1, 12 -> { // app_package (both field 1 and field 12 carry this)
                                            val pkg = app.readString()
                                            if (pkg.contains("."))
                                                currentAppPackage = pkg
                                        }

                                        else -> app.skip(at.second)
                                    }
                                }
                            }

                            2 -> textFieldStatus = // text_field_status
                                parseTextFieldStatus(sub.readNested())

                            else -> sub.skip(st.second)
                        }
                    }
                }

                22 -> { // remote_ime_batch_edit
                    val sub = reader.readNested()
                    while (true) {
                        val st = sub.readTag() ?: break
                        when (st.first) {
                            // Fields 20 and 22 both write to the same variable, so if both occur,
                            // the one later in the message decides the result.
                            2 -> textFieldStatus = parseTextFieldStatus(sub.readNested())
                            else -> sub.skip(st.second)
                        }
                    }
                }

                40 -> { // remote_start
                    hasStart = true
                    val sub = reader.readNested()
                    while (true) {
                        val st = sub.readTag() ?: break
                        when (st.first) {
                            // Any non-zero varint counts as started; if the remote_start
                            // sub-message has no field 1, hasStart is true and started stays
                            // false.
                            1 -> started = sub.readVarint() != 0L
                            else -> sub.skip(st.second)
                        }
                    }
                }

                else -> reader.skip(wireType)
            }
        }
        /**
         * The arguments are positional and must stay in the order of the ParsedRemoteMessage
         * constructor.
         */
        return ParsedRemoteMessage(
            hasConfigure,
            serverCode1,
            tvModel,
            hasSetActive,
            pingVal1,
            hasStart,
            started,
            currentAppPackage,
            textFieldStatus,
            hasError
        )
    }

    /**
     * Reads from a reader already limited to one TextFieldStatus sub-message. Missing fields keep
     * their zero or empty defaults, so a status without field 2 yields an empty value.
     */
    private fun parseTextFieldStatus(sub: ProtoReader): TextFieldStatus {
        var counterField = 0
        var value = ""
        var start = 0
        var end = 0
        var label = ""
        while (true) {
            val st = sub.readTag() ?: break
            when (st.first) {
                1 -> counterField = sub.readVarint().toInt()
                2 -> value = sub.readString()
                3 -> start = sub.readVarint().toInt()
                4 -> end = sub.readVarint().toInt()
                6 -> label = sub.readString()
                else -> sub.skip(st.second)
            }
        }
        // Start and end come from fields 3 and 4, in contrast to buildRemoteImeBatchEdit, which
        // writes them as fields 1 and 2 of its status.
        return TextFieldStatus(counterField, value, start, end, label)
    }

    // ──────────────── Key code mapping for text input ────────────────

    /**
     * Convert an ASCII character to Android KeyEvent keycode.
     * Used when sending typed text character-by-character.
     */
    fun charToKeyCode(c: Char): Int? = when (c) {
        in 'a'..'z' -> c - 'a' + 29   // KEYCODE_A=29
        in 'A'..'Z' -> c - 'A' + 29   // KEYCODE_A..Z = 29..54
        in '0'..'9' -> c - '0' + 7    // KEYCODE_0=7
        ' ' -> KEYCODE_SPACE     // KEYCODE_SPACE=62
        '\n' -> KEYCODE_ENTER  // KEYCODE_ENTER=66
        '.' -> 56
        ',' -> 55
        '-' -> 69
        '=' -> 70
        '/' -> 76
        '@' -> 77
        else -> null
    }
}
