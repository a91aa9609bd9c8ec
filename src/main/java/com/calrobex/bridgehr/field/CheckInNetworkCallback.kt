/*
 * Keeps the shared online flag in step with connectivity. Each time a network becomes available,
 * it launches checkInFlush in the given scope with the store, api and the queued, msg and week
 * states.
 */
package com.calrobex.bridgehr.field

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Offline → online: re-sync the outbox and clear the banner. */
internal class CheckInNetworkCallback(
    private val scope: CoroutineScope,
    private val online: MutableState<Boolean>,
    private val store: Store,
    private val api: Api,
    private val queued: MutableIntState,
    private val msg: MutableState<Pair<String, String>?>,
    private val week: MutableState<List<JsonObject>>,
    private val cm: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        online.value = true
        scope.launch { checkInFlush(store, api, queued, msg, week) }
    }
    override fun onLost(network: Network) {
        // Losing one network does not always mean offline. If another network is still active, for
        // example mobile data after Wi-Fi drops, activeNetwork stays non-null and the flag stays
        // true.
        online.value = cm.activeNetwork != null
    }
}
