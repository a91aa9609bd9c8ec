/*
 * Binds the leave end date state to a DateInput, writing each edit back into toDate.
 */
package com.calrobex.bridgehr.field

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.ui.DateInput

@Composable
internal fun LeaveTabToDateField(toDate: MutableState<String>) {
    DateInput(value = toDate.value, onChange = { toDate.value = it })
}
