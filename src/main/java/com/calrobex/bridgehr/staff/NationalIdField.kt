/*
 * Hands a form and the national_id key to FInput; nationalIdInput builds and invokes the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class NationalIdField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "national_id")
    }
}
@Composable fun nationalIdInput(form: Form) = NationalIdField(form)()
