/*
 * Lists casual payments from d.rows, each with a selection checkbox, a masked TFN, amounts, a
 * status pill and row actions. Selection lives in selState as a list of ids shared with the
 * caller. Row actions launch on the given scope, run their request inside app.act for its message,
 * then call d.reload so the table shows the server's new state. CasualPaymentSteps holds the
 * status workflow: one forward step per status, an ABA batch button for ops users, and a
 * remittance toast.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Mono
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.StatusPill
import com.calrobex.bridgehr.ui.Table
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.CasualPaymentsTable(
    d: DataState,
    selState: MutableState<List<Int>>,
    app: Ctx,
    ops: Boolean,
    scope: CoroutineScope,
) {
    Table(
        d.rows,
        listOf(
            Col("sel", "", render = {
                val sel by selState
                Checkbox(sel.contains(it.int("id")), { c ->
                    val id = it.int("id")
                    // Checking appends the row id and unchecking removes it; the checkbox state
                    // always comes from whether the list contains that id.
                    selState.value = if (c) sel + id else sel - id
                })
            }),
            Col("payee_name", "Payee", render = {
                Column {
                    Text(it["payee_name"].toString())
                    val tfn = it["tfn"]
                    // Blank TFN text shows "TFN none"; otherwise five bullets precede the last
                    // four characters of the value's string form, hiding the rest.
                    Muted(if (tfn.text().isEmpty()) "TFN none" else "TFN " + ("•".repeat(5) + tfn.toString().takeLast(4)))
                }
            }),
            Col("description", "Work", render = { Text(it["description"].toString()) }),
            Col("gross", "Fee", true, render = { Mono(it["gross"].toString()) }),
            Col("wht", "WHT", true, render = { Muted(it["wht"].toString()) }),
            Col("net", "Net paid", true, render = { Mono(it["net"].toString()) }),
            Col("status", "Status", render = { StatusPill(it.str("status"), statusTone(it.str("status"))) }),
            Col(
                "act",
                "",
                true,
                render = {
                    val id = it.int("id")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CasualPaymentSteps(it, d, app, ops, scope)
                        // Only drafts can be deleted; rows in later statuses show just the step
                        // buttons.
                        if (it.str("status") == "draft") {
                            Btn("Delete", "danger", small = true, onClick = {
                                scope.launch {
                                    app.act("Payment deleted — its works are back to verified and can be re-paid.") { app.api.delete("/v1/casual/payments/$id") }
                                    // Reload runs whatever act reports, unlike the add form, which
                                    // reloads only on success.
                                    d.reload()
                                }
                            })
                        }
                    }
                },
            ),
        ),
    )
}

/** A casual payment's next status step, ABA batch and remittance buttons. */
@Composable
internal fun CasualPaymentSteps(r: JsonObject, d: DataState, app: Ctx, ops: Boolean, scope: CoroutineScope) {
    val id = r.int("id")
    val s = r.str("status")
    // Each status maps to the one after it, and an unknown status or "paid" yields an empty string
    // and so no step button. For example "approved" shows "-> processing" and PUTs status
    // processing.
    val nxt = when (s) { "draft" -> "verified"; "verified" -> "approved"; "approved" -> "processing"; "processing" -> "paid"; else -> "" }
    if (nxt.isNotEmpty()) {
        Btn("-> $nxt", "ghost", small = true, onClick = {
            scope.launch {
                app.act("Payroll item $nxt.") { app.api.put("/v1/casual/payments/$id/status", jo("status" to nxt)) }
                d.reload()
            }
        })
    }
    // A processing row can show both this and the Remittance button, while non-ops users never see
    // it.
    if (ops && (s == "approved" || s == "processing")) {
        Btn("Generate ABA", "primary", small = true, onClick = {
            scope.launch {
                // The batch name in the message is built from today's date
                // stamp and the payment id.
                app.act("ABA batch generated: CASUAL-${todayStamp()}-$id") { app.api.post("/v1/casual/payments/$id/aba") }
                d.reload()
            }
        })
    }
    // Remittance only shows a message. It makes no request.
    if (s == "paid" || s == "processing") {
        Btn("Remittance", small = true, onClick = {
            app.toast("Payee remittance advice prepared.")
        })
    }
}
