/*
 * Binds an "employees" reference picker for the given tenant to the form's "employee_id" key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.RefSelect

// Employee picker.
@Composable
fun CorrectionsEmployeeField(tenant: Int, values: MutableState<Map<String, Any?>>) {
    // The picked id replaces any earlier employee_id, while the other form keys stay unchanged.
    RefSelect("employees", tenant, values.value.i("employee_id")) { v -> values.value = values.value + ("employee_id" to v) }
}
