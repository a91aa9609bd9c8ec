/*
 * Lists a DataState's rows as credit notes in a table with six columns: number, the invoice it is
 * against, company, reason, amount and status. The company and reason columns have no render
 * lambda, so Table decides how they look. The other columns format their cells through UI helpers.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Money
import com.calrobex.bridgehr.ui.MonoText
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.StatusPill
import com.calrobex.bridgehr.ui.Table

class CreditsTable internal constructor(
    private val data: DataState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The first argument of each Col is the row key, and each render lambda reads that same
        // key from r. Renaming one of them means renaming the other.
        Table(
            data.rows,
            listOf(
                Col("number", "Credit note", render = { r ->
                    Text(
                        r["number"].text(),
                        fontWeight = FontWeight.Bold,
                        color = Qf.ink,
                    )
                }),
                Col("invoice_number", "Against", render = { r -> MonoText(r["invoice_number"].text()) }),
                Col("client_name", "Company"),
                Col("reason", "Reason"),
                Col("amount", "Amount", right = true, render = { r -> Money(r["amount"]) }),
                Col("status", "Status", render = { r -> StatusPill(r["status"]) }),
            ),
        )
    }
}
