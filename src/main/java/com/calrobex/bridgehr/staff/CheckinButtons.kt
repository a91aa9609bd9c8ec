/*
 * Draws the two actions for a check-in being rejected. Cancel clears the rejecting row, and Reject
 * sends the typed note.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun FlowRowScope.CheckinButtons(
    app: Ctx,
    d: DataState,
    r: JsonObject,
    rejecting: MutableState<JsonObject?>,
    note: MutableState<String>,
) {
    Btn("Cancel", onClick = { cancelRejecting(rejecting) })
    // Reject stays disabled while the note is empty, but any text, even spaces, enables it.
    Btn(
        "Reject", "danger",
        enabled = note.value.isNotEmpty(),
        onClick = { rejectCheckin(app, d, r, note, rejecting) },
    )
}
