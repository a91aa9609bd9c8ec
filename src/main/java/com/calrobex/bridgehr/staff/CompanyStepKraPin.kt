/*
 * Composable step that binds FInput to the "kra_pin" key, passing a sample PIN string.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepKraPin(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "kra_pin", "P051234567X")
    }
}
