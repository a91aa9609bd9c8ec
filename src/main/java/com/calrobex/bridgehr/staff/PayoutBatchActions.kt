/*
 * Renders the payout batch toolbar: a link to the payouts list always, and a release button only
 * for a prepared, finished batch, disabled with a note when isMine is true. Release approves the
 * batch's pending approval through PayoutBatchApprove, then reloads state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Small
import kotlinx.serialization.json.JsonObject

/** Payouts toolbar: the list of all payouts; release of a prepared batch. */
@Composable
fun FlowRowScope.PayoutBatchActions(
	app: Ctx,
	batch: JsonObject,
	finished: Boolean,
	isMine: Boolean,
	batchId: Int,
	state: DataState,
) {
	Btn("All payouts", onClick = { app.payoutBatchAll() })
	// Any other status, or a batch that is not finished, shows only the list button.
	if (str(batch, "status") == "prepared" && finished) {
		Btn("Release payout", "ok", enabled = !isMine, onClick = { app.payoutBatchRelease(state, batchId) })
		if (isMine) Small("Someone else must release a batch you prepared", modifier = Modifier.align(Alignment.CenterVertically))
	}
}

internal fun Ctx.payoutBatchAll() = go("/payouts")

/** Releases the batch by approving its pending b2c_release approval. */
internal suspend fun Ctx.payoutBatchRelease(state: DataState, batchId: Int) {
	// Reload runs only when act returns true; first throws if no approval is a pending b2c_release
	// whose entity_id equals batchId.
	if (act("Released. Sending to M-Pesa…") {
			PayoutBatchApprove(this, api.get("/v1/approvals").rows()
				.first { str(it, "kind") == "b2c_release" && int(it, "entity_id") == batchId && str(it, "status") == "pending" })()
		})
		state.reload()
}
