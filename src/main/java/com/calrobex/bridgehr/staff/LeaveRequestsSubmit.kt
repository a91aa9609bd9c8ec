/*
 * Posts the map in v as JSON to the leave requests endpoint through app.act. Only when act returns
 * true does it clear open and reload d.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.toJson
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

internal class LeaveRequestsSubmit(
    private val app: Ctx,
    private val d: DataState,
    private val v: MutableState<Map<String, Any?>>,
    private val open: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (
            app.act("Leave request sent for approval.") {
                app.api.post("/v1/leave/requests", v.value.toJson())
            }
        ) {
            // On a false result, open stays true and v is untouched, so the entries remain for
            // another try.
            open.value = false
            d.reload()
        }
    }
}
