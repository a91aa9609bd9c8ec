/*
 * Lays out the leave form's first and last day inputs, both editing the same shared values map.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Field

@Composable
internal fun LeaveDatesFields(values: MutableState<Map<String, Any?>>) {
    Field("First day") { StartDateInput(values) }
    Field("Last day") { EndDateInput(values) }
}
