/*
 * Renders the company picker and due-date input, each writing the user's choice straight back into
 * state the caller owns.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.ui.ClientSelect
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field

internal class InvoiceFields(val tenant: MutableIntState, val due: MutableState<String>)

@Composable // Company + Due date fields
internal operator fun InvoiceFields.invoke() {
  Field("Company") {
    ClientSelect(tenant.intValue, { tenant.intValue = it }, compact = true)
  }
  Field("Due date") {
    // The due date is stored as text, exactly as DateInput reports it.
    DateInput(due.value, { due.value = it })
  }
}
