/*
 * Shows an autofocused text area bound to overrideReason, with an example placeholder; each edit
 * is written straight back into the shared state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.TextArea

@Composable
internal fun PayrollRunWhyField(overrideReason: MutableState<String>) {
  TextArea(value = overrideReason.value, onChange = { overrideReason.value = it },
    placeholder = "e.g. The company's RTGS confirmed by its finance manager, reference …", autoFocus = true)
}
