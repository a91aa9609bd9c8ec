/*
 * Posts a new payroll run built from the tenant, period and pay-date states, then hands the
 * created run's id to onDone. The states are read when the request is built, so the form's values
 * at that moment are what gets sent.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.ui.Ctx

/**
 * Creates the payroll run and passes the new run's id to [onDone] once the action succeeded.
 */
internal suspend fun Ctx.newRunPayroll(
    onDone: (Int) -> Unit,
    tenant: MutableIntState,
    period: MutableState<String>,
    payDate: MutableState<String>,
) {
    // The act block sets this, and it stays 0 unless the post returns a run.
    var id = 0
    val done = act("Payroll calculated.") {
        val run = api.post(
            "/v1/payroll/runs",
            jo(
                "tenant_id" to tenant.intValue,
                "period" to period.value,
                "pay_date" to payDate.value,
            ),
        ).o()
        // Reads the id from the JSON object that the post returned.
        id = run.int("id")
    }
    // onDone runs only when act reports success, so a failed request never passes the initial 0
    // on.
    if (done) onDone(id)
}
