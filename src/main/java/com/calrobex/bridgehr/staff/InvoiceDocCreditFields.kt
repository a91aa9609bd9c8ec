/*
 * Renders the credit-note inputs: an amount field with a decimal keyboard inside a form grid, and
 * a reason field. Each input writes every edit straight back into the MutableState the caller
 * passed in.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Input

@Composable
private fun ColumnScope.InvoiceDocCreditFields(amount: MutableState<String>, reason: MutableState<String>) {
    Text("Once approved, the credit note goes to KRA eTIMS as a refund receipt against this invoice.")
    FormGrid {
        Field("Amount incl. VAT") {
            Input(
                amount.value,
                remember { { value: String -> amount.value = value } },
                keyboard = KeyboardType.Decimal
            )
        }
    }
    // Placed after the FormGrid block, so the reason field is not one of the grid's fields.
    Field("Reason") {
        Input(
            reason.value,
            remember { { value: String -> reason.value = value } }
        )
    }
}
