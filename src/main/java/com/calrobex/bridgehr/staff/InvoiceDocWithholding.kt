/*
 * Shows a line with the invoice's wht value formatted by ksh, the client name and the invoice
 * number, then passes the three certificate states unchanged to InvoiceDocFields inside a form
 * grid.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.FormGrid
import kotlinx.serialization.json.JsonObject

@Composable
private fun ColumnScope.InvoiceDocWithholding(
    inv: JsonObject,
    certNo: MutableState<String>,
    prn: MutableState<String>,
    certDate: MutableState<String>
) {
    Text("Ksh ${ksh(inv["wht"], 2)} withheld by ${str(inv, "client_name")} on invoice ${str(inv, "number")}.")
    FormGrid {
        InvoiceDocFields(certNo, prn, certDate)
    }
}
