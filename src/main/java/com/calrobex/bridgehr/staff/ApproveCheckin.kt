package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

// Approve a check-in straight away, no note needed.
suspend fun approveCheckin(app: Ctx, d: DataState, r: JsonObject) {
    // Approval passes an empty note, so no prompt is shown.
    reviewCheckin(app, d, r, true, "")
}
