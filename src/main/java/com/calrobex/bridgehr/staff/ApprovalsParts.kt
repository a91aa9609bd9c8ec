package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import kotlinx.serialization.json.JsonObject

/** Approves, or rejects with [why], request [a]; a rejection needs a reason. On success the dialog closes and the list and badge reload. */
internal suspend fun approvalsDecide(
    app: Ctx, d: DataState, reject: MutableState<JsonObject?>, reason: MutableState<String>,
    a: JsonObject, approve: Boolean, why: String,
) {
    // A rejection with a blank reason is never posted.
    if (!approve && why.isBlank()) return app.toast("A reason is required.", "danger")
    // Read only after a successful call. It stays true when nothing else sets it.
    var final = true
    // The helper shows "Rejected." itself. The approve text depends on "final", so it is shown
    // below.
    val done = app.act(if (approve) null else "Rejected.") {
        // "final" false means the decision is only the first of two sign-offs.
        final = bool(o(app.api.post("/v1/approvals/${int(a, "id")}/decide", jo("approve" to approve, "reason" to why))), "final")
    }
    // On failure the reject dialog and the typed reason stay as they were.
    if (!done) return
    // A second sign-off still pending gets its own message in place of "Approved.".
    if (approve) app.toast(if (final) "Approved." else "First check recorded. A second, different checker must now sign off.")
    reject.value = null
    reason.value = ""
    d.reload()
    app.refreshCounts()
}

/** The request's summary over who raised it and for which company. */
internal fun ApprovalsSummary(app: Ctx): @Composable (JsonObject) -> Unit = { a ->
    Column {
        Text(str(a, "summary"), color = Qf.ink)
        // The company name is shown only when app.client is 0. Empty parts are dropped with their
        // separator.
        Small(listOf(str(a, "maker_name"), if (app.client == 0) str(a, "client_name") else "").filter { it.isNotEmpty() }.joinToString(" · "))
    }
}

/** Approve and Reject on the "Waiting for me" tab; Reject opens the reason dialog. */
internal fun ApprovalsActions(
    app: Ctx, d: DataState, status: MutableState<String>, reject: MutableState<JsonObject?>, reason: MutableState<String>,
): @Composable (JsonObject) -> Unit = { a ->
    if (status.value == "pending") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Approving sends an empty reason.
        Btn("Approve", "ok", small = true) { approvalsDecide(app, d, reject, reason, a, true, "") }
        // The reason is cleared before the dialog opens, so text from a previous rejection never
        // carries over.
        Btn("Reject", "danger", small = true) { reason.value = ""; reject.value = a }
    }
}
