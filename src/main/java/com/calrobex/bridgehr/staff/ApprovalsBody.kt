/*
 * Shows a tab strip and a table of approval requests. The tab strip reads and writes the shared
 * status state. The table draws the rows held in d. The reject and reason states are only handed
 * on to the action cells.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.MonoText
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.Tabs
import kotlinx.serialization.json.JsonObject

private class ApprovalsBody(
    private val d: DataState,
    private val status: MutableState<String>,
    private val app: Ctx,
    private val reject: MutableState<JsonObject?>,
    private val reason: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each pair is key to label, and picking a tab writes its key into status.value. The keys
        // "pending" and "mine" must match the emptyText branches below; any other key, such as
        // "approved", gets "Nothing here."
        Tabs(
            listOf(
                "pending" to "Waiting for me",
                "mine" to "My requests",
                "approved" to "Approved",
                "rejected" to "Rejected"
            ), status.value, { status.value = it }
        )
        // The Details and action columns build a fresh ApprovalsSummary or ApprovalsActions for
        // each row and call it with that row's JsonObject. The other three columns show one text
        // field of the row.
        Table(
            d.rows, listOf(
                Col("kind", "Request") { r -> MonoText(str(r, "kind")) },
                Col("summary", "Details") { a -> ApprovalsSummary(app)(a) },
                Col("checkers", "Checkers") { r -> MonoText(str(r, "checkers")) },
                Col("decided", "Status") { r -> MonoText(str(r, "decided")) },
                Col("act", "", true) { a -> ApprovalsActions(app, d, status, reject, reason)(a) }),
            emptyText = when (status.value) {
                "pending" -> "Nothing is waiting for you."
                "mine" -> "You haven't raised any requests."
                else -> "Nothing here."
            }
        )
    }
}
