/*
 * Wraps a discovered TV as a no-argument callback that passes its host and name to onSelectTv.
 */
package com.elteren.googletvremote.ui

import com.elteren.googletvremote.network.DiscoveredTv

internal class DevicePickerSelectTv(
    private val onSelectTv: (String, String) -> Unit,
    private val tv: DiscoveredTv,
) : () -> Unit {
    override fun invoke() {
        onSelectTv(tv.host, tv.name)
    }
}
