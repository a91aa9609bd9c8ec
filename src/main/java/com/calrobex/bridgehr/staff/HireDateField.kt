/*
 * Binds a form's hire_date entry to a DateInput: it shows form.s("hire_date") and writes each
 * change back through form.set.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.DateInput

class HireDateField(private val form: Form) {

    @Composable
    operator fun invoke() {
        DateInput(
            value = form.s("hire_date"),
            onChange = { form.set("hire_date" to it) },
        )
    }
}
@Composable fun hireDateInput(form: Form) = HireDateField(form)()
