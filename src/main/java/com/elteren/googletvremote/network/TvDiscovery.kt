package com.elteren.googletvremote.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

data class DiscoveredTv(val name: String, val host: String)

/**
 * Finds TVs that announce the remote service on the local network and hands each one, resolved
 * to its address, to [onFound], on a thread of NsdManager's.
 */
class TvDiscovery(context: Context, private val onFound: (DiscoveredTv) -> Unit) : NsdManager.DiscoveryListener {
    private val nsdManager = context.getSystemService(NsdManager::class.java)!!
    private var running = false

    fun start() {
        if (running) return
        running = true
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this)
    }

    fun stop() {
        if (!running) return
        running = false
        nsdManager.stopServiceDiscovery(this)
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                info.host?.hostAddress?.let { onFound(DiscoveredTv(info.serviceName, it)) }
            }

            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
        })
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        running = false
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onDiscoveryStarted(serviceType: String) {}
    override fun onDiscoveryStopped(serviceType: String) {}
    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

    companion object {
        const val SERVICE_TYPE = "_androidtvremote2._tcp"
    }
}
