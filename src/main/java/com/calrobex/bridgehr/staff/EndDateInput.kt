/*
 * Binds a date input to the form map's end_date key, storing each pick by assigning a new map.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DateInput

@Composable
internal fun EndDateInput(values: MutableState<Map<String, Any?>>) {
    val end = s(values.value, "end_date")
    DateInput(end, { values.value = values.value + ("end_date" to it) })
}
