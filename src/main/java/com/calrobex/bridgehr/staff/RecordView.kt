package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Picture
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Tabs
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData
import kotlinx.serialization.json.JsonObject

/**
 * Process-wide and keyed by resource name, so every record of a resource reopens on the same tab;
 * entries are never removed.
 */
private val lastTab = HashMap<String, String>()

/** Detail page for one record, with its archive and delete confirmations. */
@Composable
internal fun RecordView(
    rs: ResourceDef, base: String, id: Int,
    relatedTabs: ((JsonObject) -> List<RelatedTab>)?,
    content: @Composable ((JsonObject) -> Unit)?,
) {
    val app = LocalApp.current
    // Known resources; a related tab that needs resources missing here is hidden.
    val meta = rememberMeta()
    // id is passed as a key, so paging to another record loads that record.
    val d = rememberData("/v1/r/${rs.name}/$id", id)
    // Open confirmation: "delete", "archive", or "" when none is open.
    var confirm by remember { mutableStateOf("") }
    // Employees archive through the departure form; other resources confirm in a plain modal.
    val isEmployee = rs.name == "employees"
    // Open on the tab last viewed on this resource, so it survives navigating
    // away to a related record and coming back.
    val tabState = remember { mutableStateOf(lastTab[rs.name] ?: "") }
    // tab is delegated to tabState, so RecordViewPage, which gets the same state, changes the tab
    // shown here.
    var tab by tabState
    // Prev/next paging through the resource's records.
    val (pagedIds, pagedAt) = rememberPager(rs, id)
    // The attachment currently open in the lightbox ("" = closed). Remembered
    // per-record so paging to another record closes it.
    val lightbox = remember(id) { mutableStateOf("") }
    // The smart button whose panel is open under the object buttons ("" = none), per record.
    val smart = remember(id) { mutableStateOf("") }
    // A load error replaces the whole page, so no actions are offered on a record that failed to
    // load.
    if (d.error.isNotEmpty()) {
        Page(title = rs.singular, eyebrow = eyebrowOf(rs)) {
            Banner(d.error, "danger")
            // The error page still offers a way back to the list.
            Row { Btn("Back to ${rs.label.lowercase()}") { app.go(base) } }
        }
        return
    }
    val row = d.data as? JsonObject
    // No data and no error means the request is still in flight.
    if (row == null) { Loading(); return }
    // Archived is decided by the presence of archived_at alone.
    val archived = has(row, "archived_at")
    // Related tabs, each kept only when it needs nothing or one of the resources it needs is known.
    val related = relatedTabs?.invoke(row).orEmpty()
        .filter { t -> t.needs.isEmpty() || t.needs.any { n -> meta?.any { it.name == n } == true } }
    // Keep only the pages that some field or related tab uses. If any does,
    // untagged fields form their own Overview page (on a record with object buttons they head the
    // card instead); if none does, all fields show together.
    val pages = (pagesOf(rs) + related.map { it.tab }).distinct().filter { pg -> rs.fields.any { it.tab == pg } || related.any { it.tab == pg } }
    // Overview is added only for the built-in layout (no content) and only when untagged fields
    // exist. For example, the page Pay plus an untagged name field give [Overview, Pay].
    val shown = if (content == null && pages.isNotEmpty() && rs.fields.any { it.tab.isEmpty() }) listOf("Overview") + pages else pages
    // With no pages, extraFields holds every field; otherwise it holds just the untagged ones.
    val extraFields = if (shown.isEmpty()) rs.fields else rs.fields.filter { it.tab.isEmpty() }
    // A remembered tab that is no longer among the shown pages falls back to the first one, or to
    // "" when there are none, which selects the combined layout below.
    val active = if (shown.contains(tab)) tab else shown.firstOrNull().orEmpty()
    // The first image field among the untagged fields, shown above the rows.
    val heroImage = if (shown.isEmpty()) null
                    else extraFields.firstOrNull { it.type == "image" }
    // Human title for the record.
    val title = titleOf(rs, row)
    Page(
        title = title,
        eyebrow = viewEyebrowOf(rs),
        headerMeta = if (rs.tenant || archived) {
            {
                // Link to the record's client, then the archived date.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The client link needs the server-supplied label; without it only the
                    // archived pill can show.
                    if (rs.tenant && has(row, "tenant_id__label"))
                        RefLink("clients", int(row, "tenant_id")) { Text(str(row, "tenant_id__label")) }
                    if (archived) {
                        // The separator only matters when a client link sits beside the pill.
                        if (rs.tenant && has(row, "tenant_id__label")) Text("·", color = Qf.inkSoft)
                        Pill(text = "Archived ${date(str(row, "archived_at"))}", tone = "warn")
                    }
                }
            }
        } else null,
        actions = {
            // Prev / next through the resource's records.
            RecordPager(pagedIds, pagedAt, id) {
                app.go("$base/view/$it")
            }
            // Archive and delete open a confirm modal first.
            if (!archived && rs.can.archive) Btn("Archive") { confirm = "archive" }
            if (archived) Btn("Restore", "primary") { postRecordAction(app, rs, id, "/restore") { d.reload() } }
            else if (rs.editable) {
                // An archived record offers Restore in place of Edit, so it must be restored
                // before it can be edited.
                Btn("Edit") { app.go("$base/edit/$id") }
            }
            if (rs.editable) Btn("Delete") { confirm = "delete" }
            Btn("Close") { app.go(base) }
        },
    ) {
        // Object buttons (an employee's smart buttons) sit in the record card, whose panels replace the sheet.
        if (content != null) RecordViewPage(related, content, smart, heroImage, extraFields, row, shown, active, rs, title,
            archived, app, base, id, tabState).invoke(this)
        else {
            // One page of fields; the image field, if any, shows above the rows.
            @Composable
            fun FieldPage(pageFields: List<FieldDef>, pageObj: JsonObject = row) {
                // Compared by identity so only the hero field itself is dropped, not another field
                // that happens to be equal.
                val infoFields = if (heroImage != null) pageFields.filter { it !== heroImage } else pageFields
                if (heroImage != null) MediaImage(str(pageObj, heroImage.key, heroImage.name))
                RecordSheet(infoFields, pageObj)
            }
            // The choice is written to lastTab as well as to the state, so the next record of this
            // resource opens on the same tab.
            Tabs(shown, active) { lastTab[rs.name] = it; tab = it }
            when {
                // When a related tab and a field page share the active name, only the related tabs
                // render; the fields of that page are not shown.
                related.any { it.tab == active } -> related.filter { it.tab == active }
                    .forEach { rt -> Card { rt.node() } }
                active == "Overview" -> Card { FieldPage(extraFields) }
                active.isNotEmpty() && rs.fields.any { it.tab == active } ->
                    Card { FieldPage(rs.fields.filter { it.tab == active }) }
                else -> {
                    // Fallback when no page matches, including when there are no pages at all: all
                    // fields, the custom content and every related tab on one screen.
                    Card { RecordSheet(rs.fields, row) }
                    content?.invoke(row)
                    related.forEach { rt -> Card { rt.node() } }
                }
            }
        }
    }
    // Delete is permanent, so it always asks first.
    if (confirm == "delete") Modal("Delete this ${rs.singular.lowercase()}?", onDismiss = { confirm = "" }, actions = {
        Btn("Cancel") { confirm = "" }
        Btn("Delete", "danger") { postRecordAction(app, rs, id, "/delete") { AppState.reloadTick += 1; app.go(base) } }
    }) {
        // The server may still refuse the delete; postRecordAction reports that, and navigation happens
        // only on success.
        Text("This removes ${title} for good. Use it only for records created by mistake; anything with history should be archived instead. Records other data depends on can't be deleted.")
    }
    // Employees go through the shared departure form.
    if (confirm == "archive" && isEmployee) Departure(row, title, onClose = { confirm = "" }) {
        // Close the form before reloading so it does not stay open over the archived record.
        confirm = ""
        d.reload()
    }
    // Non-employee resources reuse the same "archive" state but confirm in a plain modal.
    if (confirm == "archive" && !isEmployee) Modal("Archive this ${rs.singular.lowercase()}?", onDismiss = { confirm = "" }, actions = {
        Btn("Cancel") { confirm = "" }
        Btn("Archive", "primary") { postRecordAction(app, rs, id, "/archive") { confirm = ""; d.reload() } }
    }) {
        Text("$title will be hidden from lists and pickers but kept, with its history. You can restore it from the Archived tab.")
    }
}

/** "n of m" and ‹ Prev / Next › through the list's [ids], while [id] is one of several. */
@Composable
private fun FlowRowScope.RecordPager(ids: List<Int>, at: Int, id: Int, onGo: (Int) -> Unit) {
    // Hidden when there is nothing to page through, or when the list no longer holds this id at
    // the remembered position.
    if (ids.size < 2 || ids.getOrNull(at) != id) return
    // at is zero-based, so at 0 of 5 ids reads "1 of 5".
    Text("${at + 1} of ${ids.size}", Modifier.align(Alignment.CenterVertically), color = Qf.inkFaint, fontSize = 12.sp)
    // The disabled ends keep ids[at - 1] and ids[at + 1] within the list.
    Btn("‹ Prev", enabled = at > 0) { onGo(ids[at - 1]) }
    Btn("Next ›", enabled = at < ids.size - 1) { onGo(ids[at + 1]) }
}

/** A record's picture across the page; nothing when it has none. */
@Composable
private fun MediaImage(url: String) {
    // An empty URL renders nothing. The picture fills the width and is capped at 220dp high.
    if (url.isNotEmpty()) Picture(url, Modifier.fillMaxWidth().heightIn(max = 220.dp))
}

/** Posts [action] ("/archive", "/restore", "/delete") on the record, toasts how it went and calls [onDone] when it worked. */
internal suspend fun postRecordAction(app: Ctx, rs: ResourceDef, id: Int, action: String, onDone: () -> Unit) {
    // The toast text is the singular plus the action without its slash plus "d". For example,
    // "/archive" on Employee gives "Employee archived.". onDone runs only when act reports
    // success.
    if (app.act("${rs.singular} ${action.drop(1)}d.") { app.api.post("/v1/r/${rs.name}/$id$action") }) onDone()
}
