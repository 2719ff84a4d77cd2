/*
 * Maps a press on a round d-pad to a zone (a center disc or one of four 90° wedges) and stores it
 * in activeZone. It sends the zone's key code and keeps one repeat coroutine in repeatJob, then
 * waits for release. Cleanup resets activeZone to 0, which also ends the repeat loop.
 */
package com.elteren.googletvremote.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

internal suspend fun PressGestureScope.circularDpadPress(
    pointerInputScope: PointerInputScope,
    onDirectionDown: (Int) -> Unit,
    scope: CoroutineScope,
    activeZone: MutableIntState,
    repeatJob: MutableState<Job?>,
    offset: Offset,
) {
    val w = pointerInputScope.size.width.toFloat()
    val h = pointerInputScope.size.height.toFloat()
    val cx = w / 2f
    val cy = h / 2f
    val dx = offset.x - cx
    val dy = offset.y - cy
    val dist = hypot(dx, dy)
    val outerR = w / 2f
    // Both radii come from width alone; with width 200, outerR is 100 and innerR is 38.
    val innerR = outerR * 0.38f
    // Touches outside the circle return before awaitRelease, so zone and repeat state stay as they
    // were.
    if (dist > outerR) {
        return
    }
    // Zones: 0 = none, 1 = up, 2 = right, 3 = down, 4 = left, 5 = center
    val zone =
        if (dist <= innerR) {
            5
        } else {
            // Screen y grows downward, so 90° points down, and adding 360 moves negative atan2
            // results into 0..360; a point straight right gives 0° and zone 2.
            val angleDeg = (atan2(dy, dx) * 180.0 / PI + 360.0) % 360.0
            when {
                angleDeg >= 315.0 || angleDeg < 45.0 -> 2
                // The angles 45 and 135 match this branch first, so they count as down, while 225
                // falls to left.
                angleDeg in 45.0..135.0 -> 3
                angleDeg in 135.0..225.0 -> 4
                else -> 1
            }
        }
    activeZone.intValue = zone
    val keyCode = circularDpadWheelZoneToKeyCode(zone)
    if (keyCode != null) {
        onDirectionDown(keyCode)
        // Only one repeat job may send keys, so any earlier one is cancelled first.
        repeatJob.value?.cancel()
        // Repeat the key while the same zone stays pressed
        repeatJob.value =
            scope.launch {
                // Repeats start after 420 ms, then come every 115 ms while the zone is unchanged.
                delay(420)
                while (isActive && activeZone.intValue == zone) {
                    onDirectionDown(keyCode)
                    delay(115)
                }
            }
    }
    try {
        awaitRelease()
    } finally {
        repeatJob.value?.cancel()
        repeatJob.value = null
        activeZone.intValue = 0
    }
}
