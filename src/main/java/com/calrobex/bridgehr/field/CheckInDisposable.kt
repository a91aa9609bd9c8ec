package com.calrobex.bridgehr.field

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import com.calrobex.bridgehr.Locator

/** Stops the locator and unregisters the network callback when the effect is disposed. */
internal class CheckInDisposable(
    private val loc: Locator?,
    private val cm: ConnectivityManager,
    private val cb: CheckInNetworkCallback,
) : DisposableEffectResult {
    /**
     * Both steps run on disposal, so a location or network event can't reach state after the
     * screen has left composition.
     */
    override fun dispose() {
        loc?.stop()
        cm.unregisterNetworkCallback(cb)
    }
}
