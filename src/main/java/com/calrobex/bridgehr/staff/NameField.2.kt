package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class NameField(
    val form: Form,
) {
    @Composable
    fun Content() {
        // Binds the form's "name" value.
        FInput(form, "name")
    }
}
@Composable fun orgNameInput(f: Form) = NameField(f).Content()
