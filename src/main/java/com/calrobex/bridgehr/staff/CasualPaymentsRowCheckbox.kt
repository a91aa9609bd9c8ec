/*
 * Renders a checkbox for each unpaid casual payment row. It adds or removes the row's integer id
 * in the shared sel list, which the toolbar reads for bulk approval.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Qf

import kotlinx.serialization.json.JsonObject

// A single row's select checkbox, shown only for unpaid casual payments.
internal class CasualPaymentsRowCheckbox(private val sel: MutableState<List<Int>>) {
    @Composable
    operator fun invoke(r: JsonObject) {
        if (str(r, "status") in UNPAID_CASUAL) {
            val id = int(r, "id")
            // The toggle lambda is remembered per id. Checking appends the id, and unchecking
            // removes every copy of it.
            Checkbox(id in sel.value, remember(id) { { c: Boolean ->
                sel.value = if (c) sel.value + id else sel.value.filter { it != id }
            } }, colors = CheckboxDefaults.colors(checkedColor = Qf.accent))
        }
    }
}
