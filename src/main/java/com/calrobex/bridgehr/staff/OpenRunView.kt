/*
 * Sends the app to one payroll run's view route by id.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

private suspend fun Ctx.openRunView(runId: Int) { go("/payroll/view/$runId") }
