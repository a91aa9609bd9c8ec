/*
 * Shows an autofocused text area with no placeholder that writes each edit straight back into why.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.TextArea

@Composable
internal fun WhyTextField(why: MutableState<String>) {
  TextArea(value = why.value, onChange = { why.value = it }, autoFocus = true)
}
