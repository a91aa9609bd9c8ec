package com.calrobex.bridgehr.staff

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// A single shared, dismiss-on-leave tooltip. show() cancels any pending dismiss
// and displays immediately; leave() dismisses after a short grace period.
class DashTipHost(private val scope: CoroutineScope) {
    private var timer: Job? = null
    var tip by mutableStateOf<DashTip?>(null)
        private set

    /**
     * Cancelling the pending timer keeps an earlier leave() from hiding this newly shown tip.
     */
    fun show(t: DashTip) { timer?.cancel(); tip = t }
    fun leave() {
        timer?.cancel()
        // Each leave() restarts the 1500 ms countdown, so only the last leave clears the tip.
        timer = scope.launch { delay(1500); tip = null }
    }
}
