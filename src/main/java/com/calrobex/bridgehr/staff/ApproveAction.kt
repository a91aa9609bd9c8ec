/*
 * Hands run id to doAct with the approve action and its message.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun approveAction(app: Ctx, d: DataState, id: Int) =
    doAct(app, d, id, "approve", "Payroll approved.")
