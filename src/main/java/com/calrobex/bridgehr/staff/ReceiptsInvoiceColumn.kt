/*
 * Renders a one-line receipt summary above a two-field form. The form's pickers read and write the
 * caller's tenant and invoice int states, so the caller always sees the current selection. The
 * invoice picker receives the current tenant id, which ties its choices to the chosen company.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.ClientSelect
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import kotlinx.serialization.json.JsonObject

// Body of the match-payment modal: amount and payer, then the company and
// open-invoice pickers. Changing the company clears the chosen invoice.
internal class ReceiptsInvoiceColumn(
    private val a: JsonObject,
    private val vTenant: MutableIntState,
    private val vInvoice: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The amount comes from the receipt's unallocated field, and the payer and account
        // reference are read as strings from the same object.
        Text(
            "Ksh ${ksh(a["unallocated"], 2)} from ${str(a, "payer")} (account “${str(a, "account_ref")}”).",
        )
        FormGrid {
            Field("Company") {
                ClientSelect(
                    vTenant.intValue,
                    { vTenant.intValue = it; vInvoice.intValue = 0 },
                    true,
                )
            }
            Field("Invoice") {
                // This passes the tenant id and the selected invoice, and writes the picked id
                // back into the shared invoice state.
                OpenInvoices(vTenant.intValue, vInvoice.intValue) {
                    vInvoice.intValue = it
                }
            }
        }
    }
}
