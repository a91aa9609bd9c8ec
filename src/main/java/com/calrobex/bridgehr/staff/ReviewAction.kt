/*
 * Runs the review action through doAct, and clientApproves true adds the company-approval note to
 * the message.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun reviewAction(app: Ctx, d: DataState, id: Int, clientApproves: Boolean) {
    val msg = if (clientApproves) "Reviewed and sent to the company for approval." else "Reviewed."
    doAct(app, d, id, "review", msg)
}
