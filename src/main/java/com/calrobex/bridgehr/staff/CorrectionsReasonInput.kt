/*
 * Free-text input bound to the form's "reason" key, with a sample reason as placeholder.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

@Composable
fun CorrectionsReasonInput(values: MutableState<Map<String, Any?>>) {
    // Each change copies the map with only "reason" replaced.
    Input(values.value.s("reason"), { v -> values.value = values.value + ("reason" to v) }, placeholder = "e.g. Device was offline after a power cut")
}
