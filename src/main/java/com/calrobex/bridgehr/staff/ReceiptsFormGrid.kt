package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.ClientSelect
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Input

@Composable
private fun ColumnScope.ReceiptsFormGrid(vTenant: MutableIntState, vInvoice: MutableIntState, vRef: MutableState<String>, vAmount: MutableState<String>) {
    FormGrid {
        Field("Company") {
            val i = vTenant.intValue
            // The selected company id comes from vTenant, and a new pick is written straight back
            // to it; the chosen invoice belonged to the previous company, so it is cleared.
            ClientSelect(i, { vTenant.intValue = it; vInvoice.intValue = 0 }, true)
        }
        Field("Invoice (optional)") {
            // The invoice list depends on the chosen company, so changing the company reloads its
            // open invoices.
            val i = vTenant.intValue
            val invoiceId = vInvoice.intValue
            OpenInvoices(i, invoiceId, { vInvoice.intValue = it })
        }
        Field("Bank reference") {
            Input(vRef.value, { vRef.value = it })
        }
        Field("Amount") {
            // The decimal keyboard only shapes input; the text may still fail to parse.
            Input(vAmount.value, { vAmount.value = it }, keyboard = KeyboardType.Decimal)
        }
    }
}
