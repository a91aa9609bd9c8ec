/*
 * Composable step that binds FInput to "company_registry", passing a sample registry string.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepRegistry(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "company_registry", "PVT-2YAB3C8D")
    }
}
