/*
 * Lays out the organisation step as labelled Fields, each bound to one Form key; name, KRA PIN,
 * phone and email also show f.err for their key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field

/** Organisation step: who the company is. */
@Composable
fun OrgStepFields(f: Form) {
    Field("Registered name *", f.err("name")) { orgNameInput(f) }
    Field("KRA PIN", f.err("kra_pin"), help = "The seller PIN on eTIMS invoices") {
        FInput(f, "kra_pin", "P051234567X")
    }
    // Keyboard types only pick the on-screen keyboard, and the website and paybill fields pass no
    // error.
    Field("Phone", f.err("phone")) { FInput(f, "phone", "+254 700 000 000", KeyboardType.Phone) }
    Field("Email", f.err("email")) { FInput(f, "email", "info@yourcompany.co.ke", KeyboardType.Email) }
    Field("Website") { FInput(f, "website", "https://yourcompany.co.ke", KeyboardType.Uri) }
    Field("M-Pesa paybill",
        help = "Companies pay invoices here; the invoice number is the account") {
        FInput(f, "paybill")
    }
}
