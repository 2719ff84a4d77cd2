/*
 * Wraps a discovered TV as a no-argument callback that passes its host and name to onPairTv.
 */
package com.elteren.googletvremote.ui

import com.elteren.googletvremote.network.DiscoveredTv

internal class DevicePickerPairTv(
    private val onPairTv: (String, String) -> Unit,
    private val tv: DiscoveredTv,
) : () -> Unit {
    override fun invoke() {
        onPairTv(tv.host, tv.name)
    }
}
