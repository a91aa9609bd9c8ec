/*
 * Composable step that binds FInput to the form's "nssf_employer_no" key with default options.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepNssfNo(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "nssf_employer_no")
    }
}
