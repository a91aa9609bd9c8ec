/*
 * Composable step that binds FInput to the form's "address" key, passing a sample address string.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepAddress(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "address", "12 Example Street, Unit 4")
    }
}
