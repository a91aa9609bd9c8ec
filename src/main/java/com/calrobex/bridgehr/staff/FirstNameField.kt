/*
 * Hands a form and the first_name key to FInput; firstNameInput builds and invokes the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class FirstNameField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "first_name")
    }
}
@Composable fun firstNameInput(form: Form) = FirstNameField(form)()
