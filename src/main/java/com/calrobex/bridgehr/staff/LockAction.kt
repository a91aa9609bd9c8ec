/*
 * Runs the lock action on run id through doAct with the locked-and-payslips-sent message.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun lockAction(app: Ctx, d: DataState, id: Int) =
    doAct(app, d, id, "lock", "Payroll locked. Payslips sent.")
