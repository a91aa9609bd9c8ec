/*
 * Composable step that binds FInput to the form's "email" key and requests the email keyboard
 * type.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

private class CompanyStepEmail(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "email", keyboard = KeyboardType.Email)
    }
}
