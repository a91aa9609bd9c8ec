/*
 * Binds a leave-types selector for the tenant to the form's leave_type_id key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.RefSelect

@Composable
internal fun LeaveTypeSelect(tenant: Int, values: MutableState<Map<String, Any?>>) {
    val leaveTypeId = i(values.value, "leave_type_id")
    // A choice replaces any earlier id.
    RefSelect("leave-types", tenant, leaveTypeId, { values.value = values.value + ("leave_type_id" to it) })
}
