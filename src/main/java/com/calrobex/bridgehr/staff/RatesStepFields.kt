/*
 * Builds the sample-pay form from shared Sample state. Each control reads its field from v.value
 * and writes back a copy with only that field replaced, so each edit keeps the others.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input

/**
 * "What's your pay?" field list: gross salary, pay date (falls back to the
 * month end when cleared), insurance premium, and the disability-exemption check.
 */
fun ratesStepFields(
    v: MutableState<Sample>,
    monthEnd: String,
): @Composable () -> Unit = {
    Field("Gross salary (Ksh)") {
        // Stored as typed text; the decimal keyboard only picks the soft keyboard and does not
        // filter input.
        Input(v.value.gross, { v.value = v.value.copy(gross = it) }, keyboard = KeyboardType.Decimal)
    }
    Field("Pay date") {
        // Clearing the date gives it == "", so date becomes monthEnd and is never stored empty
        // here.
        DateInput(v.value.date, { v.value = v.value.copy(date = it.ifEmpty { monthEnd }) })
    }
    Field("Life / health insurance premium (Ksh a month)") {
        // Kept as raw text, like gross.
        Input(v.value.insurance, { v.value = v.value.copy(insurance = it) }, keyboard = KeyboardType.Decimal)
    }
    Check(v.value.disabled, { v.value = v.value.copy(disabled = it) },
        "Has a disability exemption certificate")
}
/**
 * Calls the built field lambda at once, inside this composable.
 */
@Composable fun rateFormGridContent(v: MutableState<Sample>, monthEnd: String) = ratesStepFields(v, monthEnd)()
