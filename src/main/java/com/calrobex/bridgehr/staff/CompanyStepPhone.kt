package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.phone

/**
 * Shows the phone formatted by phone() but stores raw typed input.
 */
private class CompanyStepPhone(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        val v = f.v
        // Empty when the form has no values or no phone key, so phone() never sees a missing
        // field.
        val s = if (v != null && has(v, "phone")) phone(f.s("phone")) else ""
        Input(s, { f.set("phone" to it) }, keyboard = KeyboardType.Phone)
    }
}
