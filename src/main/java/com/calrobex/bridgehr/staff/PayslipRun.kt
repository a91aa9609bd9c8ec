package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

/// Open a run's payslips.
internal fun openPayslipRun(app: Ctx, runId: Int) { app.go("/payroll/view/$runId") }
