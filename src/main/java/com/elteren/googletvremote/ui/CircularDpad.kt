package com.elteren.googletvremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.elteren.googletvremote.protocol.AtvProtocol
import kotlinx.coroutines.Job

/** Zones of the circular D-pad: 1 up, 2 right, 3 down, 4 left, 5 center; 0 (none) has no key. */
internal fun circularDpadWheelZoneToKeyCode(zone: Int): Int? = when (zone) {
    1 -> AtvProtocol.KEYCODE_DPAD_UP
    2 -> AtvProtocol.KEYCODE_DPAD_RIGHT
    3 -> AtvProtocol.KEYCODE_DPAD_DOWN
    4 -> AtvProtocol.KEYCODE_DPAD_LEFT
    5 -> AtvProtocol.KEYCODE_DPAD_CENTER
    else -> null
}

/** A round D-pad: a press on a side or in the center sends that key, repeating while held. */
@Composable
internal fun CircularDpad(onKey: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val activeZone = remember { mutableIntStateOf(0) }
    val repeatJob = remember { mutableStateOf<Job?>(null) }
    Box(
        Modifier.size(200.dp)
            .semantics { contentDescription = "D-pad" }
            .clip(CircleShape)
            .background(Color(0xFF37474F))
            .pointerInput(Unit) {
                val pointerInputScope = this
                detectTapGestures(onPress = { offset ->
                    circularDpadPress(pointerInputScope, onKey, scope, activeZone, repeatJob, offset)
                })
            }
    ) {
        Label("▲", Modifier.align(Alignment.TopCenter).padding(16.dp), Color.White)
        Label("▶", Modifier.align(Alignment.CenterEnd).padding(16.dp), Color.White)
        Label("▼", Modifier.align(Alignment.BottomCenter).padding(16.dp), Color.White)
        Label("◀", Modifier.align(Alignment.CenterStart).padding(16.dp), Color.White)
        Box(
            Modifier.size(76.dp).align(Alignment.Center).clip(CircleShape)
                .background(if (activeZone.intValue == 5) Color(0xFF90A4AE) else Color(0xFF607D8B)),
            contentAlignment = Alignment.Center
        ) { Label("OK", color = Color.White) }
    }
}
