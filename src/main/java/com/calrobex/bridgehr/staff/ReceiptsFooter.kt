/*
 * Renders the Cancel and Save buttons that end the bank-receipt form. Cancel just clears the bank
 * flag. Save posts the entered company, invoice, reference and amount as a bank payment, and
 * closes the form and reloads the data only after that call succeeds.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

@Composable
private fun FlowRowScope.ReceiptsFooter(app: Ctx, d: DataState, bank: MutableState<Boolean>, vTenant: MutableIntState, vInvoice: MutableIntState, vRef: MutableState<String>, vAmount: MutableState<String>) {
    Btn("Cancel", onClick = { bank.value = false })
    Btn("Save", variant = "primary", onClick = remember(app, d) { suspend {
        val c = jo("client_id" to vTenant.intValue, "source" to "bank", "invoice_id" to vInvoice.intValue, "reference" to vRef.value, "amount" to jsonNum(jsNumber(vAmount.value)))
        // The form closes only when act returns true. Otherwise the form stays open and the
        // entered values remain.
        if (app.act("Payment recorded.") { app.api.post("/v1/billing/payments", c) }) {
            bank.value = false
            d.reload()
        }
    } })
}
