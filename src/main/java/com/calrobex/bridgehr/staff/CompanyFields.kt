/*
 * Lays out company name, KRA PIN, email and phone inputs, each showing the form's error for its
 * own key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field

@Composable
fun CompanyFields(f: Form) {
    Field("Company name *", f.err("name")) { FInput(f, "name") }
    // Only the name carries an asterisk; the help text says the PIN may follow later.
    Field("KRA PIN", f.err("kra_pin"), help = "Can be added later by the company; needed before invoicing") {
        FInput(f, "kra_pin")
    }
    Field("Company email", f.err("email")) { FInput(f, "email", keyboard = KeyboardType.Email) }
    Field("Company phone", f.err("phone")) { FInput(f, "phone", keyboard = KeyboardType.Phone) }
}
