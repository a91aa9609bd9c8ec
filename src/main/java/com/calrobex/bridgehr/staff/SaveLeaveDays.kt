package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

/** Save new leave days for types the admin edited. */
suspend fun saveLeaveDays(app: Ctx, data: DataState, days: MutableState<Map<Int, String>>) {
    // Sorted by id so the puts go out in a fixed order; a failed put throws and skips the reload.
    for ((id, v) in days.value.toSortedMap())
        app.api.put("/v1/r/leave-types/$id", jo("days_per_year" to jsNum(v)))
    data.reload()
}
