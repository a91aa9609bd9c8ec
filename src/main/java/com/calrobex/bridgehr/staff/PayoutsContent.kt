/*
 * Shows payout batches from the data state as a six-column table, and clicking a row opens that
 * batch's view page.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Table

@Composable
fun ColumnScope.PayoutsContent(d: DataState, app: Ctx) {
    // The row's id is read with int to build the route, so a row with id 42 opens
    // /payouts/view/42; the count and total columns are right-aligned.
    Table(d.rows, listOf(
        Col("title", "Batch"), Col("purpose", "For"),
        Col("count", "People", right = true), Col("total", "Amount", right = true),
        Col("prepared_by_name", "Prepared / released"), Col("status", "Status"),
    ), onRowClick = { app.go("/payouts/view/${it.int("id")}") })
}
