package com.calrobex.bridgehr.staff

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Reports whether any pointer is currently down over this area, from the down-press to the final lift.
 * A short tap flips it on then off; a drag leaves it on until the finger lifts. */
private suspend fun AwaitPointerEventScope.trackTouch(touch: State<(Boolean) -> Unit>) {
    // Initial pass sees the press before children consume it, and requireUnconsumed false still
    // counts presses a child already handled.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    touch.value(true)
    try {
        var event = awaitPointerEvent(PointerEventPass.Initial)
        // Loop ends only when no pointer remains pressed, so a second finger keeps it on.
        while (event.changes.any { it.pressed }) {
            event = awaitPointerEvent(PointerEventPass.Initial)
        }
    } finally {
        // In finally so cancellation mid-gesture still reports false and nothing stays stuck on.
        touch.value(false)
    }
}
