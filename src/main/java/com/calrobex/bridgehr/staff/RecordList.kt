/*
 * Renders a generic searchable list screen for any ResourceDef, plus a kiosk status strip for one
 * record. RecordList keeps the search text and the active/archived tab as local state and folds
 * both into the query path passed to rememberData. Each new result copies its row ids into listIds
 * under the resource name. Columns come from fields marked for listing, with optional leading
 * company and thumbnail columns. Row clicks and New buttons navigate through ctx.go to full page
 * routes under base.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Avatar
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.StatusPill
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.Tabs
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.rememberData
import kotlinx.serialization.json.JsonObject
import com.calrobex.bridgehr.ui.Qf

// ── Generic record screens ─────────────────────────────────────────────────────

private data class Feedback(val id: Int, val kind: String, val text: String)

/**
 * Yields true for any status named in either list, for example "Paid" or "LATE", and false for
 * anything else, including an empty string.
 */
private fun statusStyle(v: String): Boolean = when (v) {
    "Active", "Approved", "Signed", "Filled", "Paid", "ON", "ON_TIME", "CONSISTENT" -> true
    else -> (v in setOf("Inactive", "Declined", "Expired", "Terminated", "Forgotten", "Closed",
        "Cancelled", "Paused", "Rejected", "LATE", "ABSENT", "INCONSISTENT", "Missing", "Submitted"))
}

/** [s] encoded for a query string. */
internal fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

/** A row's company, named from the user's companies. */
@Composable
private fun tenantName(v: kotlinx.serialization.json.JsonElement?) =
    Text(LocalApp.current.clients.firstOrNull { it.id == v.text().toDoubleOrNull()?.toInt() }?.label ?: "—")

/** Search + status tabs + table + quick actions. Row click / New opens a full page route. */
@Composable
internal fun RecordList(rs: ResourceDef, base: String, extraActions: (@Composable () -> Unit)?,
               newAction: Pair<String, String>?) {
    val ctx = LocalApp.current
    var q by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf("active") }
    // The client scope is 0 for resources without tenants, so the company switcher does not affect
    // them. The trailing keys make rememberData reload when the search, client, tab or resource
    // changes. Typing "a b" sends q=a+b because URLEncoder form-encodes spaces.
    val d = rememberData(cq("/v1/r/${rs.name}?q=${enc(q)}" + (if (tab == "archived") "&archived=1" else ""),
        if (rs.tenant) ctx.client else 0),
        q, ctx.client, tab, rs.name)
    LaunchedEffect(d.data) {
        val rows = d.rows
        // Ids are stored only once rows exist, so a load that yields no rows leaves any earlier
        // entry for this resource in place.
        if (rows != null) listIds[rs.name] = rows.map { it.int("id") }
    }

    val cols = rs.fields.filter { it.list }.map { f ->
        Col(f.name, f.label, right = f.type == "money" || f.type == "number") { r -> CellFor(f, r) }
    }.toMutableList()
    // The Company column appears only for a Bridge user viewing all companies, which is client 0.
    if (rs.tenant && ctx.me.isBridge && ctx.client == 0)
        // The thumbnail column is inserted at index 0 after this one, so the final order is
        // thumbnail, Company, then the listed fields.
        cols.add(0, Col("tenant_id", "Company") { r -> tenantName(r["tenant_id"]) })
    // Resources with a thumbnail field get a small avatar/logo in a leading column
    rs.fields.firstOrNull { it.thumb.isNotEmpty() }?.let { pic ->
        cols.add(0, Col("__pic", "") { r ->
            Avatar(str(r, pic.name + "__thumb").ifEmpty { null }, titleOf(rs, r), 28.dp, pic.thumb == "fit")
        })
    }

    Page(rs.label, eyebrowOf(rs), rs.help.ifEmpty { null },
        actions = {
            Box(Modifier.widthIn(min = 200.dp, max = 280.dp)) {
                Input(q, { q = it }, placeholder = "Search…")
            }
            // extra inline actions come before New
            extraActions?.invoke()
            if (rs.can.create) Btn(newAction?.first ?: "New ${rs.singular.lowercase()}",
                if (extraActions == null) "primary" else null) {
                // New is styled primary only when there are no extra actions. newAction overrides
                // both its label and its route, and the route defaults to base/new.
                ctx.go(newAction?.second ?: "$base/new")
            }
        },
        body = {
            if (rs.can.archive) Tabs(listOf("active" to "Active", "archived" to "Archived"), tab, { tab = it })
            Table(d.rows, cols,
                onRowClick = { row -> ctx.go("$base/view/${row.int("id")}") },
                emptyText = if (tab == "archived") "Nothing archived." else "No ${rs.label.lowercase()} yet.",
                emptyContent = if (tab != "archived" && rs.can.create) {
                    {
                        // Shown only on the Active tab when the user can create, using newAction's
                        // label and route when given.
                        Btn(newAction?.first ?: "Create the first one", "primary") {
                            ctx.go(newAction?.second ?: "$base/new")
                        }
                    }
                } else null)
        })
}

/** Kiosk-run status for a record when roster-linked: Not clocked in / On shift / Off shift, with a
 *  client-facing name (no family names). Scoped, role-blind. */
@Composable
private fun RecordKioskStatus(recordId: Int) {
    // Nothing is drawn until the kiosk roster has loaded.
    val s = rememberData("/v1/kiosk/staff").rows ?: return
    val me = s.firstOrNull { it.int("hr_user_id") == recordId } ?: return   // not roster-linked → nothing
    val runStatus = me.str("kiosk_status")
    // Any other status, including an empty one, reads as Off shift with a neutral tone.
    val (text, tone) = when (runStatus) {
        "CLOCKED_IN" -> "On shift" to "ok"
        "ON_BREAK" -> "On break" to "warn"
        else -> "Off shift" to "neutral"
    }
    // The line-coloured column with 1dp padding and spacing shows through as a border around each
    // paper row.
    Column(Modifier.fillMaxWidth().background(Qf.line).padding(1.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Row(Modifier.fillMaxWidth().background(Qf.paper).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusPill("Kiosk: $text", tone)
            // The weighted text takes the width left after the pill. An empty PIN shows a dash,
            // and an empty display name falls back to name.
            Text("Time recorded on the shared timesheet kiosk (pilot) · PIN ${me.str("kiosk_pin").ifEmpty { "—" }} · ${me.str("display_name").ifEmpty { me.str("name") }}",
                fontSize = 11.sp, color = Qf.inkSoft, modifier = Modifier.weight(1f))
        }
    }
}
