package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.toJson
import com.calrobex.bridgehr.ui.Ctx
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

// Last opened tab per resource name.
private val lastTab: HashMap<String, String> = HashMap()

// Switch tabs and remember the choice for this resource.
internal fun setTab(def: ResourceDef, state: MutableState<String>, s: String) {
    // The choice is kept process-wide, so it outlives this screen.
    lastTab[def.name] = s
    state.value = s
}

private fun tenantOf(ctx: Ctx, obj: JsonObject): Int {
    val rowT = obj.int("tenant_id")
    // The row's own tenant comes first, then the selected client, then the user's tenant. A value
    // of 0 at each step means unset.
    return if (rowT != 0) rowT else if (ctx.client != 0) ctx.client else ctx.me.tenantId
}

/**
 * Whether [field] should be sent on a write. Read-only fields never are; sensitive fields only
 * when the record holds a value for them or the record is new.
 */
private fun writable(idRecord: IntArray, field: FieldDef, obj: JsonObject): Boolean {
    if (field.readOnly) return false
    val hasStored = obj.raw(field.name) != null
    // A sensitive field with no stored value on an existing record is left out, so an untouched
    // blank never goes into the write.
    return !field.sensitive || hasStored || idRecord[0] == 0
}

/**
 * Returns, in field order, each writable field whose edited value differs from the saved snapshot.
 * Values are compared as JSON text, so 1 and "1" count as different.
 */
private fun changed(def: ResourceDef, srv: HashMap<String, JsonElement>, idRecord: IntArray, obj: JsonObject): LinkedHashMap<String, JsonElement> {
    val out = LinkedHashMap<String, JsonElement>()
    for (f in def.fields) if (writable(idRecord, f, obj)) {
        // Compare the serialized form of the edited value with the last saved one.
        val a = obj[f.name] ?: JsonNull
        val b = srv[f.name] ?: JsonNull
        // The value sent is the raw edited value. When the field is absent it is an explicit null,
        // so a field that was cleared is sent as null.
        if (a.toString() != b.toString()) out[f.name] = obj[f.name] ?: JsonNull
    }
    return out
}

/**
 * Gives the labels of required, editable fields whose value reads as empty text. An empty list
 * means the record may be created.
 */
private fun missing(def: ResourceDef, obj: JsonObject): List<String> =
    def.fields.filter { it.required && !it.readOnly && obj.raw(it.name).text().isEmpty() }.map { it.label }

/**
 * Saves the edits in obj that differ from srv. It creates the record when the id is 0 and
 * otherwise updates only the changed fields. At most one write runs at a time, guarded by busy.
 */
internal suspend fun flush(
    busy: BooleanArray,
    saveRef: Array<((JsonObject, Long) -> Unit)?>,
    idRecord: IntArray,
    def: ResourceDef,
    ctx: Ctx,
    srv: HashMap<String, JsonElement>,
    status: MutableState<String>,
    idState: MutableIntState,
    errs: MutableState<Map<String, String>>,
    currentTab: String,
    focusTab: MutableState<String>,
    obj: JsonObject,
) {
    // A save is already running: schedule another attempt with the latest edits.
    if (busy[0]) {
        // A null slot means the scheduler was never wired up. It fails loudly here, before any
        // state is touched.
        val scheduleSave = saveRef[0]
            ?: throw UninitializedPropertyAccessException("lateinit property schedule has not been initialized")
        // The edits are tried again after 400 ms rather than dropped.
        scheduleSave(obj, 400)
        return
    }
    val id = idRecord[0]
    val payload = changed(def, srv, idRecord, obj)

    // Nothing changed since the last save.
    if (payload.isEmpty()) {
        // Only "waiting" is cleared. An "error" status stays until a write succeeds.
        if (status.value == "waiting") status.value = "saved"
        return
    }
    // Only a new record is held back for required fields. An existing record is saved even while
    // one is empty.
    if (id == 0 && missing(def, obj).isNotEmpty()) {
        status.value = "waiting"   // wait for the required fields to be filled
        return
    }
    // tenant_id is added after the empty check, so on its own it never counts as a change.
    if (def.tenant) payload["tenant_id"] = tenantOf(ctx, obj).toJson()

    // This is set before the first suspension, so a flush started meanwhile sees a save running
    // and reschedules instead.
    busy[0] = true
    status.value = "saving"
    try {
        if (id == 0) {
            // New record: send every writable field.
            val p = LinkedHashMap<String, JsonElement>()
            for (f in def.fields) if (writable(idRecord, f, obj)) p[f.name] = obj[f.name] ?: JsonNull
            // The tenant value is taken from the diff payload, where it was set from tenantOf just
            // above, so new and changed records carry the same tenant.
            if (def.tenant) p["tenant_id"] = payload.getValue("tenant_id")
            val created = ctx.api.post("/v1/r/${def.name}", JsonObject(p)).o()
            // The id is stored at once, so later flushes take the update path instead of creating
            // a duplicate.
            idRecord[0] = created.int("id")
            idState.intValue = created.int("id")
        } else {
            ctx.api.put("/v1/r/${def.name}/$id", JsonObject(payload))
        }
        // Only the fields that were diffed are merged into the saved snapshot. On a create, fields
        // sent outside the diff stay unsaved here, so the next flush may resend them.
        srv.putAll(payload)
        errs.value = emptyMap()
        status.value = "saved"
        ctx.toast(if (id != 0) "Saved" else "${def.singular} added")
    } catch (e: CancellationException) {
        // Cancellation propagates unchanged.
        throw e
    } catch (e: Exception) {
        status.value = "error"
        if (e is ApiError) {
            // The new field map replaces the earlier one, so errors fixed since the last attempt
            // disappear.
            errs.value = e.fields
            ctx.toast(errorSummary(e), "danger")
            // If no error is on the open tab, jump to the first tab that has one.
            if (def.fields.none { f -> f.tab == currentTab && e.fields[f.name] != null }) {
                // Fields with an empty tab are skipped, so the focus never moves to an unnamed
                // tab.
                def.fields.firstOrNull { f -> f.tab.isNotEmpty() && e.fields[f.name] != null }
                    ?.let { setTab(def, focusTab, it.tab) }
            }
        } else ctx.toast(errorText(e), "danger")
    } finally {
        // Cleared on every exit, including errors and cancellation, so a failed save never blocks
        // later ones.
        busy[0] = false
    }
}
