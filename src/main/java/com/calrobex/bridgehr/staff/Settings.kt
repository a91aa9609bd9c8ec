/*
 * Holds the save actions of the users and roles settings and the two profile screens. Each save
 * sends one request through app.api and, only on success, resets the caller's flags and reloads
 * the DataState it was given. Two functions are named save; the grants overload gets its own
 * JvmName so the two keep distinct JVM names. The profile screens keep their edit state in
 * remembered MutableStates and pass it to card composables that do the rendering.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.toJson
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.fieldErrors
import com.calrobex.bridgehr.ui.rememberData
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

// ── Users and roles ──────────────────────────────────────────────────────────

/** Adds the user in [values]; the server's field errors land in [errors], the form closes on success. */
suspend fun save(app: Ctx, d: DataState, values: MutableState<Map<String, Any?>>, add: MutableState<Boolean>, errors: MutableState<Map<String, String>>) {
    // The form closes and the list reloads only after the post returns; a failure skips both.
    try { app.api.post("/v1/users", toJson(values.value)); add.value = false; d.reload() }
    catch (e: CancellationException) { throw e } catch (e: Exception) {
        errors.value = fieldErrors(e)
        // A toast appears only when the error carries no per-field messages, so field errors are
        // not shown twice.
        if (errors.value.isEmpty()) app.toast(errorText(e), "danger")
    }
}

/** Replaces the grants of [role] with [sel]. */
@JvmName("saveGrants")
suspend fun save(app: Ctx, d: DataState, role: MutableState<String>, sel: MutableState<Set<String>>, dirty: MutableState<Boolean>) {
    // The dirty flag is cleared and the role reloaded only when app.act returns true.
    if (app.act("Permissions saved. They apply on each user's next click.") {
            app.api.put("/v1/identity/roles/${role.value}/grants", jo("grants" to sel.value.toList())) }) { dirty.value = false; d.reload() }
}

/**
 * Does nothing when editing is not allowed. Otherwise it adds an absent id, removes a present one,
 * and marks the selection dirty either way.
 */
fun toggle(canEdit: Boolean, sel: MutableState<Set<String>>, dirty: MutableState<Boolean>, id: String) {
    if (!canEdit) return
    sel.value = if (id in sel.value) sel.value - id else sel.value + id
    dirty.value = true
}

/** Switches a user's sign-in off ([active] true) or back on. */
suspend fun toggleUser(app: Ctx, active: Boolean, d: DataState, r: JsonObject) {
    if (app.act(if (active) "${r.str("name")} can no longer sign in." else "${r.str("name")} can sign in again.") {
            // Sends the opposite of the current flag, so an active user is switched off and an
            // inactive one back on.
            app.api.put("/v1/users/${r.int("id")}", jo("active" to !active)) }) d.reload()
}

// ── Profile pages ────────────────────────────────────────────────────────────

/** My profile: details and password, on the profile cards. */
@Composable
fun ProfilePage() {
    val app = LocalApp.current
    val me = app.me
    val errs = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val name = remember { mutableStateOf(me.name) }
    val phone = remember { mutableStateOf(me.phone) }
    val currentPw = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    Page("My profile", eyebrow = "IDENTITY") { ProfileCards(errs, name, phone, me, app, currentPw, newPw) }
}

/** The organisation's profile: logo, registered details, paybill and address. */
@Composable
fun CompanyProfile() {
    val app = LocalApp.current
    val d = rememberData("/v1/org")
    Page("Company profile", eyebrow = "SETTINGS", subtitle = "Shown on invoices, payslips and the sign-in screen.") {
        // While /v1/org loads, the page body shows a spinner and stops here.
        val o = d.data?.o() ?: run { Loading(); return@Page }
        // Keyed on o, so a freshly loaded organisation builds a new Form and discards any unsaved
        // edits in the old one.
        val f = remember(o) { Form(o) { app.toast(it, "danger") } }
        Card { CompanyProfileCardContent(f, app)(this) }
    }
}
