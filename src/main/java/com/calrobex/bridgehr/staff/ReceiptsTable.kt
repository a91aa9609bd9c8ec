/*
 * Lists received payments with the invoices they were applied to and the amount left unapplied.
 * For finance users, each row with money still unapplied gets a Match button. Pressing it writes
 * tenant, invoice and the row itself into state holders owned by the caller.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Table
import kotlinx.serialization.json.JsonObject

@Composable
fun ColumnScope.ReceiptsTable(
    d: DataState,
    fin: Boolean,
    app: Ctx,
    tenantState: MutableIntState,
    invoiceState: MutableIntState,
    allocState: MutableState<JsonObject?>,
) {
    var tenant by tenantState
    var invoice by invoiceState
    var alloc by allocState
    // The last column has an empty header, and its cell shows a button only when fin is true and
    // unallocated is above zero. A row with unallocated 0 therefore shows nothing there.
    Table(d.rows, listOf(
        Col("received_at", "Received"), Col("source", "Via"), Col("reference", "Reference"),
        Col("payer", "From"), Col("invoices", "Applied to"),
        Col("amount", "Amount", right = true), Col("unallocated", "Unapplied", right = true),
        Col("act", "", right = true) { r ->
            if (fin && r.num("unallocated") > 0) Btn("Match", primary = true) {
                // If the row has no tenant_id, app.client is used in its place.
                tenant = if (r.isNull("tenant_id")) app.client else r.int("tenant_id")
                // Invoice is reset to 0 and alloc takes the whole row object.
                invoice = 0; alloc = r
            }
        },
    ))
}
