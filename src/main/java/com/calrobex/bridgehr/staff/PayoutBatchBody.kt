/*
 * Renders a payout batch as a warning banner while it is prepared, four totals tiles, and a table
 * of payouts. The Paid, Sending and Failed tiles count the payout rows by status through
 * payoutBatchCount. Total and its people count come from the batch object. Each row opens its
 * payslip, and failed rows offer a retry once the batch is finished.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Grid
import com.calrobex.bridgehr.ui.Mono
import com.calrobex.bridgehr.ui.Stat
import com.calrobex.bridgehr.ui.StatusPill
import com.calrobex.bridgehr.ui.Table
import kotlinx.serialization.json.JsonObject
import com.calrobex.bridgehr.ui.Qf

/** A payout batch: the totals card and the per-payout table. */
@Composable
fun ColumnScope.PayoutBatchBody(app: Ctx, batch: JsonObject, payouts: List<JsonObject>, finished: Boolean, isMine: Boolean, state: DataState) {
	if (str(batch, "status") == "prepared") {
		Banner(
			"Waiting for release. " +
				if (isMine) "A different person must release this batch." else "Check the list, then release to send the money.",
			"warn",
		)
	}

	Grid(4) {
		Stat("Total", ksh(batch["total"]), "Ksh to ${str(batch, "count")} people")
		// payoutBatchCount matches status exactly and is case-sensitive, so an empty payout list
		// gives 0 in every tile.
		Stat("Paid", "${payoutBatchCount(payouts, "paid")}", tone = "ok")
		// Sent and pending both count as still sending; statuses paid, sent, pending and failed
		// give Paid 1, Sending 2 and Failed 1, with the danger tone.
		Stat("Sending", "${payoutBatchCount(payouts, "sent") + payoutBatchCount(payouts, "pending")}")
		Stat("Failed", "${payoutBatchCount(payouts, "failed")}", tone = if (payoutBatchCount(payouts, "failed") > 0) "danger" else null)
	}

	val cols = listOf(
		Col("name", "Name", render = { r -> Text(str(r, "name"), fontWeight = FontWeight.SemiBold) }),
		Col("phone", "M-Pesa number", render = { r -> Text(str(r, "phone"), color = Qf.inkFaint) }),
		Col("amount", "Amount", right = true, render = { r -> Text("Ksh ", color = Qf.inkFaint, fontSize = 11.sp); Mono(ksh(r["amount"]), bold = true) }),
		Col("status", "Status", render = { r -> StatusPill(str(r, "status")) }),
		Col("receipt", "M-Pesa ref", render = { r -> Mono(str(r, "receipt")) }),
		Col("result_desc", "Result", render = { r -> Text(str(r, "result_desc").ifEmpty { "—" }, color = Qf.inkFaint, fontSize = 12.sp) }),
		Col("act", "", right = true, render = { p ->
			if (str(p, "status") == "failed" && finished) Btn("Retry", small = true, onClick = {
				app.act("Retrying.") { app.api.post("/v1/mpesa/payments/${int(p, "id")}/retry") }; state.reload()
			})
		}),
	)
	// Rows without a pay line have no payslip to open.
	Table(payouts, cols, onRowClick = { if (has(it, "pay_line_id")) app.go("/payroll/payslip/${int(it, "pay_line_id")}") })
}

/** How many of [payouts] have [status]. */
internal fun payoutBatchCount(payouts: List<JsonObject>, status: String): Int = payouts.count { str(it, "status") == status }
