/*
 * Runs the mark-paid action on run id through doAct with its bank-payments message.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun markPaidAction(app: Ctx, d: DataState, id: Int) =
    doAct(app, d, id, "mark-paid", "Bank payments marked paid.")
