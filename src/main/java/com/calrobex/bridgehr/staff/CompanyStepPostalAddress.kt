/*
 * Composable step that binds FInput to the form's "postal_address" key with no extra arguments.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepPostalAddress(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "postal_address")
    }
}
