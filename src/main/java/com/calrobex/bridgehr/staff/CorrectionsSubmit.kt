/*
 * Sends the correction form to the attendance corrections endpoint and, only when that succeeds,
 * closes the panel and reloads the data.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.toJson
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

// POST the record; close and reload on success.
suspend fun correctionsSubmit(app: Ctx, d: DataState, values: MutableState<Map<String, Any?>>, open: MutableState<Boolean>) {
    // The whole form map becomes the request body.
    val ok = app.act("Sent for approval.") { app.api.post("/v1/attendance/corrections", values.value.toJson()) }
    // On failure the panel stays open and the entered values are kept.
    if (ok) { correctionsClose(open); d.reload() }
}
