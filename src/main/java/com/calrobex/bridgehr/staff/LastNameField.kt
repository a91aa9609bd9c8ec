/*
 * Hands a form and the last_name key to FInput; lastNameInput builds and invokes the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class LastNameField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "last_name")
    }
}
@Composable fun lastNameInput(form: Form) = LastNameField(form)()
