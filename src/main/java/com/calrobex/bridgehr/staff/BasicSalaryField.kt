/*
 * Hands the basic_salary key of a form to FInput with a decimal keyboard; basicSalaryInput builds
 * and invokes the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

class BasicSalaryField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "basic_salary", keyboard = KeyboardType.Decimal)
    }
}
@Composable fun basicSalaryInput(form: Form) = BasicSalaryField(form)()
