package com.dorronex.water.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Network reachability as a Flow — emits immediately with the current
 *  state, then again on each change.
 *
 *  Changes come from a network callback (the default-network callback, or
 *  an INTERNET network request if that registration fails) and from a
 *  2-second poll of the active network.
 *
 *  Online means INTERNET + VALIDATED, not merely connected. */
fun Context.connectivityFlow(): Flow<Boolean> = callbackFlow {
    val cm = this@connectivityFlow.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun currentlyOnline(): Boolean {
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Sent before any callback is registered, so a collector gets a value even if no callback ever
    // fires.
    trySend(currentlyOnline())

    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { trySend(currentlyOnline()) }
        // Re-reads the active network instead of sending false, since another network may still be
        // up.
        override fun onLost(network: Network) { trySend(currentlyOnline()) }
        override fun onUnavailable() { trySend(false) }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Uses the reported network's capabilities; under the request fallback that may not be
            // the active network.
            trySend(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
    }
    val registered = runCatching { cm.registerDefaultNetworkCallback(callback) }
    if (registered.isFailure) {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // Not wrapped, so a failure here ends the flow with that exception.
        cm.registerNetworkCallback(request, callback)
    }
    // Poll every 2 s alongside the callbacks, sending only on change.
    val poll = launch {
        // Starts null so the first poll always sends; repeats of callback values are dropped by
        // distinctUntilChanged.
        var last: Boolean? = null
        while (isActive) {
            val now = currentlyOnline()
            if (now != last) { last = now; trySend(now) }
            delay(2_000)
        }
    }
    awaitClose {
        poll.cancel()
        // Unregistering a callback that never registered would throw, so the error is dropped.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }
}.distinctUntilChanged()
