/*
 * Offers two ways to fill the geofence coordinates in the Form. A button calls askForLocation with
 * the permission launcher and the locating flag. A text box keeps its text in pasted and hands
 * each change to paste(form, it). The locating state belongs to the caller and switches the button
 * label while a lookup runs.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Input

/** The live-location button and the paste box that fill in the geofence latitude / longitude. */
internal class LocationColumn(private val context: Context, private val app: Ctx, private val ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val form: Form, private val locating: MutableState<Boolean>, private val pasted: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // ── Location ──
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 1. The device's current location.
            Btn(if (locating.value) "Locating…" else "📍 Use my current location",
                onClick = remember(context, app, ask) { { askForLocation(context, app, ask, locating) } })
            // 2. Paste a "lat, lng" pair.
            Input(pasted.value, onChange = remember(form) { {
                // pasted is set before paste runs, so the box always shows what was typed,
                // whatever paste does with it.
                pasted.value = it; paste(form, it) }
            }, placeholder = "or paste: -1.286389, 36.817223")
        }
    }
}
