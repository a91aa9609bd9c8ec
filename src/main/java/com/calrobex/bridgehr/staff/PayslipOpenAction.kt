package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

/**
 * A suspend lambda that routes to a run's payslips.
 */
class PayslipOpenAction(
    private val app: Ctx,
    private val id: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The app route, without the "/v1" prefix that API paths use.
        app.go("/payroll/payslips/$id")
    }
}

/** The run documents' "Payslips" item. */
internal suspend fun openRunPayslips(app: Ctx, id: Int) = PayslipOpenAction(app, id)()
