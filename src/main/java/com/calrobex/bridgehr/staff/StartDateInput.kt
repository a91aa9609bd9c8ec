/*
 * Binds a date input to the form map's start_date key; each pick replaces that key in a fresh map.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DateInput

@Composable
internal fun StartDateInput(values: MutableState<Map<String, Any?>>) {
    val start = s(values.value, "start_date")
    DateInput(start, { values.value = values.value + ("start_date" to it) })
}
