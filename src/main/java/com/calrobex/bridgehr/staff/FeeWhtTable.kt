/*
 * Lists fee invoices with their withholding tax and certificate state in a table, and opens an
 * invoice's view page when its row is tapped.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Table
import kotlinx.serialization.json.JsonObject

@Composable
fun FeeWhtTable(d: DataState, app: Ctx) {
    // Each Col takes a field key, a header, a flag set to true only on the two money columns, and
    // a renderer that shows the row's value as a plain string. Tapping a row navigates by its id
    // field, which is not shown as a column.
    Table(d.rows, listOf(
        Col("number", "Invoice") { Text(str(it, "number")) },
        Col("issue_date", "Issued") { Text(str(it, "issue_date")) },
        Col("fee_amount", "Fee (excl. VAT)", true) { Text(str(it, "fee_amount")) },
        Col("wht", "WHT", true) { Text(str(it, "wht")) },
        Col("wht_status", "Certificate") { Text(str(it, "wht_status")) },
        Col("status", "Invoice") { Text(str(it, "status")) },
    ), onRowClick = { app.go("/invoices/view/${int(it, "id")}") })
}
