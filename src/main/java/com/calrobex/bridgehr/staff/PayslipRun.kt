package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

/** Opens a run's page. */
internal fun openPayslipRun(app: Ctx, runId: Int) { app.go("/payroll/view/$runId") }
