package com.elteren.googletvremote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.lifecycleScope
import com.elteren.googletvremote.network.AtvClient
import com.elteren.googletvremote.network.DiscoveredTv
import com.elteren.googletvremote.network.TvDiscovery
import com.elteren.googletvremote.protocol.CertManager
import com.elteren.googletvremote.ui.RemoteApp

class MainActivity : ComponentActivity() {
    private val tvs = mutableStateListOf<DiscoveredTv>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val client = AtvClient(CertManager(filesDir), lifecycleScope)
        val discovery = TvDiscovery(this) { tv -> runOnUiThread { if (tv !in tvs) tvs += tv } }
        setContent { RemoteApp(client, tvs, discovery) }
    }
}
