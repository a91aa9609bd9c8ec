/*
 * Two labelled time inputs bound to the form's "time_in" and "time_out" keys.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.TimeInput

// The times to correct.
@Composable
fun CorrectionsTimeFields(values: MutableState<Map<String, Any?>>) {
    // Each input copies the map with only its own key changed, so editing one time keeps the
    // other.
    Field("Time in") { TimeInput(values.value.s("time_in")) { v -> values.value = values.value + ("time_in" to v) } }
    Field("Time out") { TimeInput(values.value.s("time_out")) { v -> values.value = values.value + ("time_out" to v) } }
}
