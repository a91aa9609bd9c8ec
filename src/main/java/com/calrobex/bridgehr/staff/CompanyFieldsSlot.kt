/*
 * Lays out the company detail inputs, each a labelled Field wrapping an FInput bound to one form
 * key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field

/** Registered name, KRA PIN, contact + M-Pesa details. */
class CompanyFieldsSlot(private val f: Form) {
    @Composable
    operator fun invoke() {
        // Only name and kra_pin pass f.err, so only these two fields can show a validation
        // message.
        Field("Registered name *", f.err("name")) { FInput(f, "name") }
        Field("KRA PIN", f.err("kra_pin")) { FInput(f, "kra_pin") }
        // KeyboardType only picks the on-screen keyboard and does not check the text.
        Field("Phone") { FInput(f, "phone", keyboard = KeyboardType.Phone) }
        Field("Email") { FInput(f, "email", keyboard = KeyboardType.Email) }
        Field("Website") { FInput(f, "website", keyboard = KeyboardType.Uri) }
        Field("M-Pesa paybill") { FInput(f, "paybill") }
    }
}
@Composable fun companyProfileGrid(f: Form) = CompanyFieldsSlot(f)()
