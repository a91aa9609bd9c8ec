/*
 * Composable step that renders FInput bound to the form's "name" key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepName(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        FInput(f, "name")
    }
}
