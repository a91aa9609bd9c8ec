/*
 * Navigates to the P9 card page for data's employee_id, passing year as a query parameter.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

internal suspend fun openP9Card(app: Ctx, data: JsonObject, year: String) { app.go("/payroll/p9-card/${int(data, "employee_id")}?year=$year") }
