/*
 * Renders the form's name field through FInput, and orgNameInput exposes the same field as a plain
 * function.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class OrgNameField(
    val form: Form,
) {
    @Composable
    fun Content() {
        FInput(form, "name")
    }
}
@Composable fun orgNameInput(f: Form) = OrgNameField(f).Content()
