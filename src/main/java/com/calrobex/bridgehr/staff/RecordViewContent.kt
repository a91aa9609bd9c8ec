/*
 * Returns a composable content lambda for a flow row, built only from its arguments. Paging uses
 * app.replace, while Edit and Close use app.go. Restore sends its request at once through act,
 * whereas Archive and Delete only set confirm, leaving the follow-up to whatever reads that state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Qf

// Action row of RecordView's page: position and paging, then edit, archive/restore, delete
// and close buttons. All state comes in as parameters.
internal fun recordViewContent(
    ids: List<Int>,
    at: Int,
    app: Ctx,
    base: String,
    rs: ResourceDef,
    archived: Boolean,
    id: Int,
    d: DataState,
    confirm: MutableState<String>,
): @Composable FlowRowScope.() -> Unit = {
    if (ids.size > 1 && at >= 0) {
        // The counter and paging show only when there are several ids and the current record was
        // found (at >= 0). Because at is zero-based, at = 0 of three ids reads "1 of 3".
        Text("${at + 1} of ${ids.size}", modifier = Modifier.align(Alignment.CenterVertically), color = Qf.inkFaint, fontSize = 12.sp)
        // The enabled check keeps ids[at - 1] in range, since the index is read only when the
        // button is clicked.
        Btn("‹ Prev", onClick = { app.replace("$base/view/${ids[at - 1]}") }, enabled = at > 0)
        Btn("Next ›", onClick = { app.replace("$base/view/${ids[at + 1]}") }, enabled = at < ids.size - 1)
    }
    if (rs.can.edit && !archived) Btn("Edit", onClick = { app.go("$base/edit/$id") }, variant = "primary")
    if (rs.can.archive) {
        if (archived) {
            // Restore skips confirmation and hands act its success message plus the POST to run.
            Btn("Restore", onClick = { act(app, d, confirm, "${rs.singular} restored.") {
                app.api.post("/v1/r/${rs.name}/$id/restore")
            } })
        } else {
            // Setting the "archive" key only records the choice and posts nothing here.
            Btn("Archive", onClick = { confirm.value = "archive" })
        }
    }
    if (rs.can.delete) Btn("Delete", onClick = { confirm.value = "delete" }, variant = "danger")
    Btn("Close", onClick = { app.go(base) })
}
