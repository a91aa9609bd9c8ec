/*
 * Wraps the leave-type selector in a labelled field, passing the tenant and shared form map
 * through.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Field

@Composable
internal fun LeaveTypeField(tenant: Int, values: MutableState<Map<String, Any?>>) {
    Field("Leave type") { LeaveTypeSelect(tenant, values) }
}
