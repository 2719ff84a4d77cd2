package com.elteren.googletvremote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.elteren.googletvremote.network.TvDiscovery
import com.elteren.googletvremote.stubs.TvStandIn
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tv = TvStandIn()

    private val started = mutableListOf<ActivityController<MainActivity>>()

    @After fun stop() {
        // A destroyed activity cancels its client and composition, which the next test's rule waits for.
        tv.close()
        started.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app as the launcher does, from the manifest's launch intent. */
    private fun launch(): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }
    }

    /** The network reports the stand-in as a TV named "Living room". */
    @Suppress("DEPRECATION")
    private fun announceTv(activity: MainActivity) {
        val nsd = Shadow.extract<ShadowNsdManager>(activity.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Living room"; serviceType = TvDiscovery.SERVICE_TYPE }
        nsd.getDiscoveryListeners(TvDiscovery.SERVICE_TYPE)!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply { serviceName = "Living room"; host = InetAddress.getLoopbackAddress() }
        nsd.getResolveListeners(found)!!.last().onServiceResolved(resolved)
    }

    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForKeys(count: Int) = rule.waitUntil(5_000) { tv.keys.size >= count }

    private fun pair() = launch().also { controller ->
        announceTv(controller.get())
        rule.onNodeWithText("Pair").performClick()
        waitFor("enter the code shown on the TV")
        rule.onNode(hasSetTextAction()).performTextInput(tv.code!!)
        rule.onNodeWithText("Submit").performClick()
        waitFor("App: ${tv.app}")
    }

    @Test fun pickerListsTheTvsThatNsdFinds() {
        announceTv(launch().get())
        waitFor("Living room\n127.0.0.1")
    }

    @Test fun pairingWithThePinLeadsToTheRemote() {
        announceTv(launch().get())
        rule.onNodeWithText("Pair").performClick()
        waitFor("Pair with Living room: enter the code shown on the TV")
        rule.onNode(hasSetTextAction()).performTextInput("12")
        rule.onNodeWithText("Submit").performClick()
        waitFor("PIN must be 6 hexadecimal characters (0-9, A-F)")
        rule.onNode(hasSetTextAction()).performTextReplacement(tv.code!!)
        rule.onNodeWithText("Submit").performClick()
        waitFor("Living room: ${tv.model}")
        waitFor("App: ${tv.app}")
    }

    @Test fun connectToAPairedTvAfterARestartAndDisconnect() {
        val controller = pair()
        rule.onNodeWithText("Disconnect").performScrollTo().performClick()
        waitFor("TVs on this network")
        rule.onNodeWithText("Disconnected", substring = true).assertDoesNotExist()
        // A new activity reads the same client certificate from the app's files, so the TV still knows it.
        controller.recreate()
        announceTv(controller.get())
        rule.onNodeWithText("Connect").performClick()
        waitFor("Living room: ${tv.model}")
    }

    @Test fun dpadAndKeyButtonsReachTheTv() {
        pair()
        val dpad = rule.onNodeWithContentDescription("D-pad").performScrollTo()
        // Up, right, down and left near the rim, a corner outside the circle (no key), the center.
        val presses = listOf<(Float, Float) -> Offset>(
            { w, _ -> Offset(w / 2, 10f) }, { w, h -> Offset(w - 10f, h / 2) }, { w, h -> Offset(w / 2, h - 10f) },
            { _, h -> Offset(10f, h / 2) }, { _, _ -> Offset(2f, 2f) }, { w, h -> Offset(w / 2, h / 2) },
        )
        for ((i, press) in presses.withIndex()) {
            dpad.performTouchInput { down(press(width.toFloat(), height.toFloat())); up() }
            waitForKeys(if (i < 4) i + 1 else i)
        }
        rule.onNodeWithText("Mute").performScrollTo().performClick()
        waitForKeys(6)
        assertEquals(listOf(19, 22, 20, 21, 23, 164), tv.keys)
        // Held past the first repeat delay, a side sends its key again.
        dpad.performTouchInput { down(Offset(width - 10f, height / 2f)); advanceEventTime(600); up() }
        waitForKeys(8)
        assertEquals(listOf(22, 22), tv.keys.drop(6).take(2))
    }

    @Test fun sendAndTypeText() {
        pair()
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("hi")
        rule.onNodeWithText("Send").performScrollTo().performClick()
        rule.waitUntil(5_000) { tv.texts.isNotEmpty() }
        rule.onNodeWithText("Type").performScrollTo().performClick()
        waitForKeys(3)
        assertEquals(listOf("hi"), tv.texts)
        assertEquals(listOf(36, 37, 66), tv.keys)
    }
}
