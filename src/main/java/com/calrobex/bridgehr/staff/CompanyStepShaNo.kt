/*
 * Composable step that renders FInput bound to the "sha_employer_no" form key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepShaNo(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "sha_employer_no")
    }
}
