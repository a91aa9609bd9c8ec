/*
 * Rejects a check-in with the typed note, then closes the reject form.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

suspend fun rejectCheckin(
    app: Ctx,
    d: DataState,
    r: JsonObject,
    note: MutableState<String>,
    rejecting: MutableState<JsonObject?>,
) {
        reviewCheckin(app, d, r, false, note.value)
        // This is cleared only after reviewCheckin returns, so a review that throws leaves the
        // form open.
        rejecting.value = null
    }
