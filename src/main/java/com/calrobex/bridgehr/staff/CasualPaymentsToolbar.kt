/*
 * Fills the caller's FlowRow with a month picker and the casual payment actions. The caller owns
 * period, sel and the form fields as shared state, and this class only writes to them. The ops
 * flag gates the Payees, Approve and New payment controls. The M-Pesa button instead depends on a
 * bridge user having a specific client selected. Approving clears sel and reloads d.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.MonthInput
import com.calrobex.bridgehr.ui.Small

import kotlinx.serialization.json.buildJsonObject

// Period picker and action buttons at the top of the casual payments card.
internal class CasualPaymentsToolbar(
    private val ops: Boolean,
    private val app: Ctx,
    private val d: DataState,
    private val tenant: Int,
    private val period: MutableState<String>,
    private val sel: MutableState<List<Int>>,
    private val fPayee: MutableIntState,
    private val fDesc: MutableState<String>,
    private val fFrom: MutableState<String>,
    private val fTo: MutableState<String>,
    private val fDays: MutableState<String>,
    private val fRate: MutableState<String>,
    private val fGross: MutableState<String>,
    private val add: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // ── filters + actions ────────────────────────────────────────────
        Box(Modifier.width(180.dp)) {
            // Each edit writes straight into the shared period state.
            MonthInput(value = period.value, onChange = { period.value = it })
        }
        if (ops) Btn("Payees")   { OpenPayees(app)() }
        if (ops && sel.value.isNotEmpty()) Btn("Approve selected", onClick = {
            app.act("${sel.value.size} payment(s) approved & accrued.") {
                // Sends one approve POST per selected id, in list order, inside a single act call.
                // For example, three selected ids give three POSTs and the message "3 payment(s)
                // approved & accrued."
                repeat(sel.value.size) { i ->
                    app.api.post("/v1/casual/payments/${sel.value[i]}/approve", buildJsonObject {})
                }
            }
            sel.value = listOf(); d.reload()
        })
        // Shown only to bridge users with a specific client selected; pays the approved payments listed.
        if (app.me.isBridge && app.client > 0) Btn("Pay approved by M-Pesa", variant = "ok",
            onClick = {
                val ids = d.rows.orEmpty().filter { str(it, "status") == "approved" }.map { int(it, "id") }
                val r = app.api.postObj("/v1/casual/payments/pay", jo("tenant_id" to app.client, "ids" to ids))
                app.toast("M-Pesa B2C: paid ${int(r, "paid")}, skipped ${int(r, "skipped")}, failed ${int(r, "failed")}, in transit ${int(r, "in_transit")}. Confirmations arrive by callback.")
                sel.value = listOf()
            })
        if (ops) {
            // Disabled while tenant is 0, and the hint beside it tells the user to choose a
            // company.
            Btn("New payment", variant = "primary", enabled = tenant != 0) {
                // Clears every form field before setting add, so a new entry starts from empty
                // values instead of the previous input.
                fPayee.intValue = 0; fDesc.value = ""; fFrom.value = ""; fTo.value = ""; fDays.value = ""; fRate.value = ""; fGross.value = ""
                add.value = true
            }
            // Uses the FlowRowScope passed in so the hint can be centred vertically on its row.
            if (tenant == 0) Small("Choose a company first", modifier = with(scope) { Modifier.align(Alignment.CenterVertically) })
        }
    }
}
