/*
 * Edit forms save through here: each field change updates the shown values, records the newest
 * snapshot and asks a scheduler to save after a short or longer delay. One-element arrays act as
 * shared mutable slots between callers: jobs[0] for the pending delayed save, latest[0] for the
 * newest values and schedule[0] for the scheduler. flushNow and flushAndOpen cut the wait short by
 * cancelling the pending job and launching flush on a scope that outlives any composition.
 * SaveNote shows the save status, and errorSummary turns a validation failure into one line.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Qf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Scope for form saves, independent of any composition.
private val formScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/** Cancel a pending delayed save and run it right away with the latest values. */
internal fun flushNow(
    jobs: Array<Job?>, latest: Array<JsonObject?>, busy: BooleanArray,
    schedule: Array<((JsonObject, Long) -> Unit)?>, idRef: IntArray, def: ResourceDef, ctx: Ctx,
    saved: HashMap<String, JsonElement>, state: MutableState<String>, idState: MutableIntState,
    errors: MutableState<Map<String, String>>, current: String, tab: MutableState<String>
) {
    // With no pending job there is nothing to flush, so nothing is launched even if latest[0]
    // holds values.
    val job = jobs[0] ?: return
    job.cancel()
    jobs[0] = null
    // The job is cancelled and its slot cleared before this check, so a null snapshot still drops
    // the pending save.
    val values = latest[0] ?: return
    // Launching on formScope lets the save run after the calling screen leaves composition.
    formScope.launch {
        flush(busy, schedule, idRef, def, ctx, saved, state, idState, errors, current, tab, values)
    }
}


/** Apply a field change, reflect it in the view and schedule a save (longer delay for typed fields). */
private fun applyFieldChange(
    values: JsonObject, latest: Array<JsonObject?>, schedule: Array<((JsonObject, Long) -> Unit)?>,
    valuesState: MutableState<JsonObject>, def: FieldDef, o: Any?
) {
    val next = values.copyWith(def.name to o)
    valuesState.value = next
    latest[0] = next
    // An empty type counts as typed, so fields without a type get the 700 ms delay.
    val typing = def.type in setOf("text", "textarea", "number", "money", "phone", "kra_pin", "")
    // The scheduler must be set before the first change; a null slot throws here, after the view
    // and latest[0] were already updated.
    val save = schedule[0]
        ?: throw UninitializedPropertyAccessException("lateinit property schedule has not been initialized")
    save.invoke(next, if (typing) 700L else 50L)
}

/**
 * The scheduler's current value is read once into a new one-element array, so a later change to
 * the state is not seen by this call.
 */
internal fun recordEditUpdate(values: JsonObject, latest: Array<JsonObject?>, schedule: MutableState<((JsonObject, Long) -> Unit)?>,
    valuesState: MutableState<JsonObject>, def: FieldDef, o: Any?) =
    applyFieldChange(values, latest, arrayOf(schedule.value), valuesState, def, o)


/** Flush any pending save, then move to the edit page for the given id. */
internal fun flushAndOpen(
    ctx: Ctx, basePath: String, jobs: Array<Job?>, latest: Array<JsonObject?>, busy: BooleanArray,
    schedule: Array<((JsonObject, Long) -> Unit)?>, idRef: IntArray, def: ResourceDef,
    saved: HashMap<String, JsonElement>, state: MutableState<String>, idState: MutableIntState,
    errors: MutableState<Map<String, String>>, current: String, tab: MutableState<String>, id: Int
) {
    // The flush is launched before the route changes, so the pending edit is not left waiting on
    // its delay.
    flushNow(jobs, latest, busy, schedule, idRef, def, ctx, saved, state, idState, errors, current, tab)
    ctx.replace("$basePath/edit/$id")
}


// ── form mode ──────────────────────────────────────────────────────────────────

/** Quiet save status: a colored dot followed by the message. */
@Composable
fun SaveNote(message: String, status: String, modifier: Modifier = Modifier) {
    // "saving" and "waiting" share the gold dot; any unknown status gets the neutral line color.
    val dot = when (status) {
        "saving" -> Qf.gold
        "saved" -> Qf.ok
        "error" -> Qf.danger
        "waiting" -> Qf.gold
        else -> Qf.lineStrong
    }
    // Only "saved" and "error" tint the text; every other status uses the soft ink.
    val ink = when (status) {
        "saved" -> Qf.ok
        "error" -> Qf.danger
        else -> Qf.inkSoft
    }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Text(message, color = ink, fontSize = 12.5.sp)
    }
}


/** One readable line for a validation failure. */
internal fun errorSummary(e: ApiError): String {
    val messages = e.fields.values.toList()
    return when {
        // With exactly one field message this branch is skipped, and the general message is shown
        // instead of that field's text.
        messages.size > 1 && messages.size <= 4 ->
            "${messages.size} things to fix: " + messages.joinToString(" ")
        // For 6 messages the result is "6 things to fix, marked on the form: " plus the first 3
        // joined by spaces and " …and 3 more."
        messages.size > 4 ->
            "${messages.size} things to fix, marked on the form: " +
            messages.take(3).joinToString(" ") + " …and ${messages.size - 3} more."
        else -> e.message ?: "Something went wrong."
    }
}
