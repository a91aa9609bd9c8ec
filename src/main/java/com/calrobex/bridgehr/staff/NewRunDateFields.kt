/*
 * Shows the period month picker and the pay-date picker for a new payroll run. Each edit is
 * written straight back into the caller-owned states, so whatever later reads those states sees
 * the latest input.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.MonthInput

@Composable
internal fun newRunDateFields(
    period: MutableState<String>,
    payDate: MutableState<String>,
) {
    Field("Period") {
        MonthInput(
            value = period.value,
            onChange = {
                period.value = it
            },
        )
    }
    Field("Pay date", hint = "Defaults to the last day of the month") {
        DateInput(
            value = payDate.value,
            onChange = {
                payDate.value = it
            },
        )
    }
}
