/*
 * Binds a RefSelect over employees for the tenant to the employee_id entry in v.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.RefSelect

// Picks the employee a leave request is for.
internal class LeaveRequestsEmployeeSelect(
    private val tenant: Int,
    private val v: MutableState<Map<String, Any?>>,
) {
    @Composable
    operator fun invoke() {
        // Each pick builds a new map with employee_id replaced and reassigns v. Other entries are
        // kept, and the state sees a fresh value.
        RefSelect(
            "employees", tenant,
            v.value.i("employee_id"),
            { v.value = v.value + ("employee_id" to it) },
        )
    }
}
