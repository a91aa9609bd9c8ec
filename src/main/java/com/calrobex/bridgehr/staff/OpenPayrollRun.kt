/*
 * Navigates to the view page of the payroll run whose run_id is in data.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

internal suspend fun openPayrollRun(app: Ctx, data: JsonObject) { app.go("/payroll/view/${int(data, "run_id")}") }
