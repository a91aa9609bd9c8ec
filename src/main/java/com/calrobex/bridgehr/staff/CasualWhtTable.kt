/*
 * Lays out one table over dataState.rows with payee, PIN, payment count, fee, WHT and net columns.
 * A certificate cell sits at the end of each row. That cell gets app and the period state, so its
 * button uses the period value at the moment it is pressed.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Table
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// The remittance table.
internal class CasualWhtTable(
    private val dataState: DataState,
    private val app: Ctx,
    private val period: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Table(
            dataState.rows,
            listOf(
                Col("name", "Payee", render = { r -> Text(r["name"]?.jsonPrimitive?.contentOrNull ?: "") }),
                Col("kra_pin", "KRA PIN", render = { r -> Text(r["kra_pin"]?.jsonPrimitive?.contentOrNull ?: "") }),
                Col("payments", "Payments", right = true),
                Col("gross", "Fees", right = true, render = { r -> Text("%,.2f".format(num(r, "gross"))) }),
                Col("wht", "WHT", right = true, render = { r -> Text("%,.2f".format(num(r, "wht"))) }),
                Col("net", "Net", right = true, render = { r -> Text("%,.2f".format(num(r, "net"))) }),
                Col("cert", "", right = true, render = { CasualWhtCertCell(app, period)(it) }),
            )
        )
    }
}
