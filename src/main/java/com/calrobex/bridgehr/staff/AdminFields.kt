/*
 * Lays out four labeled administrator inputs, each showing the form's error for the same key it
 * edits.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field

@Composable
fun AdminFields(f: Form) {
    Field("Full name *", f.err("admin_name")) { FInput(f, "admin_name") }
    // Only email and phone pass a keyboard type; the name and password inputs pass none.
    Field("Email *", f.err("admin_email")) { FInput(f, "admin_email", keyboard = KeyboardType.Email) }
    Field("Phone", f.err("admin_phone")) { FInput(f, "admin_phone", keyboard = KeyboardType.Phone) }
    Field("Temporary password *", f.err("admin_password")) { FInput(f, "admin_password") }
}
