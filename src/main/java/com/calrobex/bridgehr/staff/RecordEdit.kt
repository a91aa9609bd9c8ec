/*
 * Creates a record of a catalogue resource (id 0) or edits an existing one, and saves each change
 * after a short wait. An existing row is loaded first, and a new one is seeded from field defaults
 * and the link's query. The screen keeps all form state here: values, a snapshot of what was last
 * saved, status, field errors, the current tab and the current id. It hands that state to
 * RecordEditContent for the header actions and to RecordEditCard for the form. Saving is
 * debounced, because schedule cancels the pending job before it launches RecordEditDelayed with
 * the newest values.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The create ([id] 0) and edit screen of a record: the form saves itself a moment after each change. */
@Composable
internal fun RecordEdit(rs: ResourceDef, base: String, id: Int) {
    val app = LocalApp.current
    val d = rememberData(if (id != 0) "/v1/r/${rs.name}/$id" else null, id)
    val row = d.data as? JsonObject
    // The function returns here, before any remember call, so v and saved are first created only
    // after the row has arrived. They therefore start from the loaded record rather than from
    // defaults.
    if (id != 0 && row == null) {
        if (d.error.isNotEmpty()) Page(rs.singular, eyebrowOf(rs)) { Banner(d.error, "danger") } else Loading()
        return
    }
    val pages = pagesOf(rs).filter { pg -> rs.fields.any { it.tab == pg } }
    // An unknown or empty tab falls back to the first page, and to "" when no page has fields.
    fun tabOf(t: String) = t.takeIf { it in pages } ?: pages.firstOrNull().orEmpty()
    // A new record starts from the catalogue's defaults and what its link carries (?employee_id=3).
    val v = remember {
        // A query value that parses as an Int becomes a number; anything else stays text. Query
        // entries win over defaults of the same name, because the right side of + replaces keys.
        // For example, ?employee_id=3 stores JsonPrimitive(3).
        mutableStateOf(row ?: JsonObject(rs.fields.mapNotNull { f -> f.default?.let { f.name to it } }.toMap() +
            app.query.mapValues { (_, s) -> s.toIntOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(s) }))
    }
    // A plain map rather than state, so updating it after a save causes no recomposition.
    val saved = remember { HashMap<String, JsonElement>(row ?: emptyMap()) }
    val status = remember { mutableStateOf("") }
    val errs = remember { mutableStateOf(emptyMap<String, String>()) }
    val tab = remember { mutableStateOf("") }
    val idState = remember { mutableIntStateOf(id) }
    // These single-slot arrays are mutable holders shared with the coroutine and the helpers
    // without triggering recomposition. idState is the observable counterpart of idRef.
    val idRef = remember { intArrayOf(id) }
    val busy = remember { BooleanArray(1) }
    val timer = remember { arrayOfNulls<Job>(1) }
    val latest = remember { arrayOfNulls<JsonObject>(1) }
    val scope = rememberCoroutineScope()
    // Each change restarts the wait before the save of the latest values.
    val schedule = remember {
        // The lambda stores itself in ref[0], and ref is passed on so that RecordEditDelayed can
        // reach the scheduler.
        arrayOfNulls<(JsonObject, Long) -> Unit>(1).also { ref ->
            ref[0] = { vals, wait ->
                timer[0]?.cancel()
                timer[0] = scope.launch {
                    RecordEditDelayed(wait, timer, vals, busy, ref, idRef, rs, app, saved, status, idState, errs, tabOf(tab.value), tab).run()
                }
            }
        }
    }
    val scheduleState = remember { mutableStateOf<((JsonObject, Long) -> Unit)?>(schedule[0]) }
    val vals = v.value
    val cur = tabOf(tab.value)
    val head = rs.fields.filter { it.tab !in pages }
    // The set of tabs that hold at least one field with an error.
    val errPages = rs.fields.filter { errs.value[it.name] != null }.map { it.tab }.toSet()
    // The first non-zero value among the record's tenant_id, the app's current client and the
    // user's own tenant.
    val tenant = vals.int("tenant_id").takeIf { it != 0 } ?: app.client.takeIf { it != 0 } ?: app.me.tenantId
    val (ids, at) = rememberPager(rs, id)
    val note = when (status.value) {
        "saving" -> "Saving…"
        "saved" -> "Saved"
        "error" -> "Not saved"
        "waiting" -> "Fill in the fields marked * to add it"
        else -> if (idState.intValue == 0) "Not added yet" else "Changes save as you type"
    }
    Page(if (idState.intValue == 0) "New ${rs.singular.lowercase()}" else titleOf(rs, vals), eyebrowOf(rs), actions = {
        with(RecordEditContent(id != 0, ids, at, note, app, base, timer, latest, busy, schedule, idRef, rs, saved, status, idState, errs, cur, tab)) {
            Content()
        }
    }) {
        Card { RecordEditCard(head.firstOrNull { it.type == "image" }, vals, pages, cur, rs, errPages, errs, latest, scheduleState, v, app, head, tenant, tab) }
    }
}
