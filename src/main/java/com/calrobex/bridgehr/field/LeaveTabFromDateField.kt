/*
 * Binds the leave start date state to a DateInput, writing each edit back into fromDate.
 */
package com.calrobex.bridgehr.field

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.ui.DateInput

@Composable
internal fun LeaveTabFromDateField(fromDate: MutableState<String>) {
    DateInput(value = fromDate.value, onChange = { fromDate.value = it })
}
