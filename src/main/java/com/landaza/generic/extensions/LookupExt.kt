package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

// dnsjava can't find a device's DNS servers by itself: ask the active network for them
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val server = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers?.firstOrNull() ?: return
    setResolver(SimpleResolver(server).apply { setTCP(true) })
}
