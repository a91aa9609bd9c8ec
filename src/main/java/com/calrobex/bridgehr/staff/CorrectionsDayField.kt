/*
 * Binds a labelled date input to the "day" key of the shared correction form map.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field

@Composable
fun CorrectionsDayField(values: MutableState<Map<String, Any?>>) {
    // Assigns a new map on each change, leaving the other form keys as they were.
    Field("Day") { DateInput(values.value.s("day"), { v -> values.value = values.value + ("day" to v) }) }
}
