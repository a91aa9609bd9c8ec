/*
 * Lets the user pick one of three billing models and enter a rate, keeping both in the form under
 * billing_model and billing_rate.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Select

@Composable
fun BillingFields(f: Form) {
    Field("Billing model *", f.err("billing_model")) {
        Select(
            f.s("billing_model"),
            listOf(
                "per_employee" to "Per employee per month",
                "retainer" to "Fixed monthly retainer",
                "percent_payroll" to "Percentage of payroll",
            ),
            { f.set("billing_model" to it) },
        )
    }
    // With percent_payroll the label asks for a percentage; any other value shows Ksh.
    Field(
        if (f.s("billing_model") == "percent_payroll") "Percentage *" else "Ksh *",
        f.err("billing_rate"),
    ) { FInput(f, "billing_rate", keyboard = KeyboardType.Decimal) }
}
