/*
 * Binds a text input to the form map's reason key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

/** Reason entry for a leave request. */
@Composable
internal fun ReasonField(values: MutableState<Map<String, Any?>>) {
    val reason = s(values.value, "reason")
    // Each edit swaps in a new map holding the text.
    Input(reason, { values.value = values.value + ("reason" to it) })
}
