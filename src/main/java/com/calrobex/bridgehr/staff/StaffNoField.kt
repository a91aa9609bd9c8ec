/*
 * Hands a form and the staff_no key to FInput; staffNoInput builds and invokes the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class StaffNoField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "staff_no")
    }
}
@Composable fun staffNoInput(form: Form) = StaffNoField(form)()
