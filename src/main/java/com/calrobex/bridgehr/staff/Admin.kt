/*
 * Builds the administration screens: an approvals queue with approve and reject actions, a
 * read-only audit trail, a log of sent messages, user management and an integrations status page.
 * Each screen loads rows with rememberData, keyed on the request path and the current client, and
 * shows them in a Table. Actions post to the API and then reload the same list, so the table
 * reflects the server's answer rather than a local edit. UI state lives in remember-held variables
 * per screen, such as the status filter, the request picked for rejection and the new-user form
 * with its per-field errors.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.toJson
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Grid
import com.calrobex.bridgehr.ui.KV
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.MonoText
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.fieldErrors
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

// Approvals · Audit · Notifications · Users · Integrations.

/** What a request is for, in plain words. */
private val KIND_LABEL = mapOf(
    "leave" to "Leave",
    "att_correction" to "Attendance correction",
    "checkin_review" to "Check-in review",
    "loan" to "Salary advance / loan",
    "b2c_release" to "Release M-Pesa payout",
    "credit_note" to "Credit note",
    "payroll_run" to "Payroll approval",
    "profile_change" to "Profile change",
)

/** The string at [k], or null where the key is missing or JSON null. */
private fun JsonObject.nullableStr(k: String): String? {
    // Both a missing key and an explicit JSON null give null here, so str is only called on a key
    // that holds a value.
    val element = this[k]
    return if (element != null && element !is JsonNull) str(this, k) else null
}

/**
 * Shows approval requests filtered by status and lets the viewer open, approve or reject each
 * pending one.
 */
@Composable
fun Approvals() {
    val app = LocalApp.current
    // The filter starts at "pending". The empty value is the "All" button, which sends the query
    // as "?status=" with nothing after it.
    var status by remember { mutableStateOf("pending") }
    // status is passed as a key as well as in the URL, so pressing a filter button loads the
    // matching list.
    val list = rememberData(cq("/v1/approvals?status=$status", app.client), app.client, status)

    // A non-null value opens the reject dialog for that request. It is cleared on cancel, on
    // dismiss and after a successful decision.
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    var reason by remember { mutableStateOf("") }

    // Approve and reject share this path. act receives "Rejected." only for a rejection, and its
    // returned flag decides whether the follow-up runs.
    suspend fun decide(a: JsonObject, approve: Boolean, why: String = "") {
        // This starts true and only changes from the response's "final" field. On a two-level
        // request, the first approval returns false, and the toast then asks for a second checker.
        var final = true
        val done = app.act(if (approve) null else "Rejected.") {
            val r = app.api.post(
                "/v1/approvals/${int(a, "id")}/decide",
                jo("approve" to approve, "reason" to why),
            )
            final = bool(o(r), "final")
        }
        // A rejection gets no toast here; its message is the one passed to act.
        if (done) {
            if (approve) app.toast(
                if (final) "Approved."
                else "First check recorded. A second, different checker must now sign off.",
            )
            // Clearing the selection and the reason closes the dialog and leaves the next
            // rejection with an empty reason.
            selected = null
            reason = ""
            list.reload()
            // The counts are refreshed after each decision, as well as the list, because a decided
            // request leaves the pending queue.
            app.refreshCounts()
        }
    }

    // Opens the record behind a request, for the kinds that have one.
    fun openOf(a: JsonObject) {
        // Only five kinds lead anywhere. Attendance corrections, loans, profile changes and
        // unknown kinds do nothing, and credit notes, leave and check-in reviews open the general
        // page rather than the single record.
        when (str(a, "kind")) {
            "payroll_run" -> app.go("/payroll/view/${str(a, "entity_id")}")
            "b2c_release" -> app.go("/payouts/view/${str(a, "entity_id")}")
            "credit_note" -> app.go("/invoices")
            "leave" -> app.go("/leave")
            "checkin_review" -> app.go("/field")
            else -> Unit
        }
    }

    // Without this permission, actions is null and the rules button is not shown.
    val canRules = app.can("PLATFORM.rules")
    Page(
        "Approvals", "WFL · Maker-checker",
        "Everything waiting for a second person: leave, corrections, advances, payouts, credit notes and payroll sign-off. The maker of a request can never check it.",
        actions = if (canRules) {
            { Btn("Maker-checker rules") { app.go("/settings#mc") } }
        } else null,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button whose value matches the current filter is drawn as primary, and pressing
            // any button replaces the filter.
            listOf("pending" to "Needs action", "mine" to "My requests", "approved" to "Approved", "rejected" to "Rejected", "" to "All")
                .forEach { (value, label) ->
                    Btn(label, variant = if (status == value) "primary" else "ghost") { status = value }
                }
        }
        Table(
            list.rows,
            cols = listOf(
                Col("created_at", "Requested", render = { Text(str(it, "created_at"), fontSize = 12.sp) }),
                Col("kind", "Type", render = {
                    Text(
                        KIND_LABEL[str(it, "kind")] ?: str(it, "kind"),
                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    )
                }),
                Col("summary", "Request"),
                Col("maker_name", "Raised by"),
                Col("client_name", "Company"),
                Col("n", "Checks", render = { Checks(it) }),
                Col("status", "Side", render = {
                    val s = str(it, "status")
                    Pill(tone = if (s == "pending") "warn" else "neutral", text = s)
                }),
                Col("id", "", render = { r ->
                    if (status == "pending") {
                        // The buttons depend on the filter, not on the row's own status, so the
                        // "mine", "approved", "rejected" and "All" views show no actions.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Btn("Open") { openOf(r) }
                            Btn("Approve", variant = "ok") { decide(r, true) }
                            // Reject does not decide at once; it stores the row so that the dialog
                            // below can collect a reason first.
                            Btn("Reject", variant = "danger") { selected = r }
                        }
                    }
                }),
            ),
        )
    }

    // The dialog holds its own reference to the request, so it stays correct while the list
    // reloads underneath it.
    selected?.let { a ->
        Modal(
            title = "Reject request",
            onDismiss = { selected = null },
            actions = {
                Btn("Cancel") { selected = null }
                Btn("Reject", variant = "danger") {
                    // isBlank also rejects a reason made only of spaces, so every rejection
                    // reaches decide with some text.
                    if (reason.isBlank()) app.toast("A reason is required.", "danger") else decide(a, false, reason)
                }
            },
        ) {
            Text(str(a, "summary"))
            Field("Reason (sent to the maker)") {
                // The reason is shared state. Closing the dialog without rejecting keeps the text
                // for the next request that is opened.
                OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth())
            }
        }
    }
}

/** Whether a JSON value counts as set: missing, null, "", false and 0 do not. */
internal fun truthy(e: JsonElement?): Boolean = when (e) {
    // For example, "" and false are unset, while the string "false" and the string "0" are set
    // because they are non-empty strings. The number 0 is unset, but 0.5 is set, and NaN is unset.
    // A primitive that is neither boolean nor number counts as set, and so does any object or
    // array, even an empty one.
    null, is JsonNull -> false
    is JsonPrimitive ->
        if (e.isString) e.content.isNotEmpty()
        else e.booleanOrNull ?: (e.doubleOrNull?.let { it != 0.0 && !it.isNaN() } ?: true)
    else -> true
}

/** Progress of a two-level request; nothing for any other. */
@Composable
private fun Checks(a: JsonObject) {
    // Only a levels value of exactly 2.0 draws anything, so single-level requests leave the Checks
    // cell empty.
    if (num(a, "levels") != 2.0) return
    // level1_by counts as done when it is set under the truthy rules, so a stored 0 or "" still
    // reads as "Needs 2 checkers".
    val checked = truthy(a["level1_by"])
    Pill(
        tone = if (checked) "info" else "warn",
        text = if (checked) "1 of 2 checks · ${a.nullableStr("level1_by_name") ?: "checked"}" else "Needs 2 checkers",
    )
}

/**
 * Lists audit rows read-only; the only interaction opens the full "after" value of a row in a
 * dialog.
 */
@Composable
fun Audit() {
    val app = LocalApp.current
    val list = rememberData(cq("/v1/audit", app.client), app.client)
    // This holds the full JSON text of the change being viewed, and null keeps the dialog closed.
    var change by remember { mutableStateOf<String?>(null) }
    Page(
        "Audit trail", eyebrow = "AUD",
        subtitle = "Every change and every view of pay, permanently recorded. Nobody can edit or delete these rows.",
    ) {
        Table(
            list.rows,
            cols = listOf(
                Col("at", "When", render = { Text(str(it, "at"), fontSize = 12.sp) }),
                Col("actor_name", "Who"),
                Col("action", "Action", render = {
                    MonoText(str(it, "action").replace('.', ' '), fontSize = 12.sp)
                }),
                Col("entity", "Record", render = {
                    Text("${str(it, "entity")} #${str(it, "entity_id")}", fontSize = 12.sp)
                }),
                Col("client_name", "Company"),
                Col("after", "Change", render = {
                    val after = it["after"]
                    if (after == null || after is JsonNull) {
                        Text("—")
                    } else {
                        // toString gives the JSON text of the value, so objects, arrays and plain
                        // values are all shown as JSON.
                        val json = after.toString()
                        // For example, an 85-character value shows its first 60 characters
                        // followed by "…", while a 40-character value is shown in full.
                        val preview = if (json.length > 60) json.take(60) + "…" else json
                        // The button keeps the full text rather than the preview, so the dialog
                        // always shows the whole value.
                        Btn(preview, variant = "ghost") { change = json }
                    }
                }),
            ),
        )
    }
    change?.let { json ->
        Modal("Change", { change = null }, wide = true, actions = { Btn("Close") { change = null } }) {
            MonoText(json, fontSize = 12.sp)
        }
    }
}

/**
 * Lists sent messages read-only, with the channel shown in upper case and the status as a neutral
 * pill.
 */
@Composable
fun Notifications() {
    val app = LocalApp.current
    val list = rememberData(cq("/v1/notifications", app.client), app.client)
    Page("Messages sent", eyebrow = "NOTIF", subtitle = "SMS and email sent to employees and companies, with delivery status.") {
        Table(
            list.rows,
            cols = listOf(
                Col("created_at", "When", render = { Text(str(it, "created_at"), fontSize = 12.sp) }),
                Col("channel", "Channel", render = { Text(str(it, "channel").uppercase(), fontSize = 12.sp) }),
                Col("recipient", "To", render = { Text(str(it, "recipient"), fontSize = 12.sp) }),
                Col("subject", "Message", render = { Text(str(it, "subject"), fontSize = 13.sp) }),
                Col("status", "Status", render = {
                    Pill(tone = "neutral", text = str(it, "status"))
                }),
            ),
        )
    }
}

/** The string at [k], or "" where it is missing or not a string. */
internal fun Map<String, Any?>.s(k: String): String = this[k] as? String ?: ""
/**
 * The extension and this plain function would both compile to a static s taking a Map and a
 * String. JvmName gives the plain function a separate JVM name so that both can exist.
 */
@JvmName("sOf") internal fun s(m: Map<String, Any?>, k: String): String = m.s(k)

/** The int at [k], or 0 where it is missing or not an int. */
internal fun Map<String, Any?>.i(k: String): Int = this[k] as? Int ?: 0
@JvmName("iOf") internal fun i(m: Map<String, Any?>, k: String): Int = m.i(k)

/**
 * Lists staff users and adds new ones through a dialog whose values are held in a single map.
 */
@Composable
fun Users() {
    val app = LocalApp.current
    val me = app.me
    val list = rememberData(cq("/v1/users", app.client), app.client)

    var add by remember { mutableStateOf(false) }
    // The default role depends on the viewer, and tenant_id starts as the current client. When the
    // company field is hidden, the server therefore receives that client for client roles.
    var form by remember {
        mutableStateOf<Map<String, Any?>>(
            mapOf("role" to if (me.isBridge) "payroll_officer" else "supervisor", "tenant_id" to app.client),
        )
    }
    // Errors are keyed by form field name. An error under any other key shows on no field.
    var errs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The company field can be edited only for the two client roles. For other roles it shows
    // empty and is disabled, and no company is sent.
    val clientRole = form["role"] == "client_admin" || form["role"] == "supervisor"
    suspend fun save() {
        try {
            // For roles other than the two client roles, tenant_id is removed from the copy that
            // is sent. The form itself keeps it, so switching back to a client role shows it
            // again.
            app.api.post("/v1/users", toJson(if (clientRole) form else form - "tenant_id"))
            add = false
            list.reload()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled save stops the
            // coroutine instead of showing an error.
            throw e
        } catch (e: Exception) {
            // Field errors appear under their inputs. Only when the server gives none is the
            // general error text shown as a toast.
            errs = e.fieldErrors()
            if (errs.isEmpty()) app.toast(e.errorText(), "danger")
        }
    }

    Page(
        "Users", eyebrow = "IAM",
        subtitle = "Staff who sign in to the web app. Employees sign in to the field app with their phone and PIN.",
        actions = { Btn("Add user", variant = "primary") { add = true } },
    ) {
        Table(
            list.rows,
            cols = listOf(
                Col("name", "Name", render = { Text(str(it, "name"), fontSize = 13.sp, fontWeight = FontWeight.Medium) }),
                Col("email", "Email"),
                Col("role", "Role", render = { r: JsonObject ->
                    Pill(tone = "neutral", text = str(r, "role"))
                }),
                Col("client_name", "Organisation", render = { r: JsonObject ->
                    if (me.isBridge) Text(str(r, "client_name"), fontSize = 12.sp)
                }),
                Col("last_login_at", "Last sign-in", render = { r: JsonObject ->
                    Text(str(r, "last_login_at").ifEmpty { "Never" }, fontSize = 12.sp)
                }),
                Col("active", "", true, render = { r: JsonObject ->
                    val on = bool(r, "active")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Pill(tone = if (on) "ok" else "neutral", text = if (on) "Active" else "Inactive")
                        UserToggleButton(r, me, app, list)
                    }
                }),
            ),
        )
    }

    if (add) {
        Modal(
            "Add user",
            onDismiss = { add = false },
            actions = {
                Btn("Cancel") { add = false }
                Btn("Save", variant = "primary") { save() }
            },
        ) {
            FormGrid {
                // Each setter writes its key and removes that key's error. A field's error
                // therefore disappears as soon as the field is edited, while the others remain.
                fun f(key: String): (Any?) -> Unit = { x -> form = form + (key to x); errs = errs - key }
                Field("Full name") {
                    OutlinedTextField(
                        form.s("name"), f("name"),
                        isError = "name" in errs,
                        supportingText = { errs["name"]?.let { Text(it) } },
                    )
                }
                Field("Email") {
                    OutlinedTextField(
                        form.s("email"), f("email"),
                        isError = "email" in errs,
                        supportingText = { errs["email"]?.let { Text(it) } },
                    )
                }
                Field("Phone") {
                    OutlinedTextField(
                        form.s("phone"), f("phone"),
                        isError = "phone" in errs,
                        supportingText = { errs["phone"]?.let { Text(it) } },
                    )
                }
                Field("Role") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (if (me.isBridge)
                            listOf("bridge_admin" to "Northwind admin", "payroll_officer" to "Northwind payroll officer", "client_admin" to "Client admin", "supervisor" to "Supervisor")
                        else
                            listOf("client_admin" to "Client admin", "supervisor" to "Supervisor"))
                            .forEach { (value, label) ->
                                Btn(label, variant = if (form.s("role") == value) "primary" else "ghost") { f("role")(value) }
                            }
                    }
                }
                // Only bridge viewers see a company field. Other viewers send the tenant_id set
                // when the form was created.
                if (me.isBridge) {
                    Field("Company") {
                        OutlinedTextField(
                            if (clientRole) form.i("tenant_id").toString() else "",
                            { x -> f("tenant_id")(x.toIntOrNull() ?: 0) },
                            enabled = clientRole,
                            placeholder = { Text("Northwind platform") },
                            isError = "tenant_id" in errs,
                            supportingText = { errs["tenant_id"]?.let { Text(it) } },
                        )
                    }
                }
                Field("Temporary password (they must change it)") {
                    // A blank value is still sent, under the rule shown in the placeholder.
                    OutlinedTextField(
                        form.s("temp_password"), f("temp_password"),
                        placeholder = { Text("Leave blank to generate one") },
                        visualTransformation = PasswordVisualTransformation(),
                        isError = "temp_password" in errs,
                        supportingText = { errs["temp_password"]?.let { Text(it) } },
                    )
                }
            }
        }
    }
}

/**
 * Shows connection status read from the M-Pesa status endpoint, plus the email card.
 */
@Composable
fun Integrations() {
    val status = rememberData("/v1/mpesa/status")
    // s is null while loading or when the response is not an object, and every row below then
    // falls back to a dash or a warning.
    val s = status.data as? JsonObject

    Page("Integrations", eyebrow = "OPS", subtitle = "Connection status for M-Pesa (Daraja), KRA eTIMS and email.") {
        Grid(2, min = 320.dp) {
            // M-Pesa
            Card("M-Pesa · Daraja") {
                KV {
                    // The environment pill uses the warning tone whatever the value is.
                    row("Environment") { Pill(tone = "warn", text = s?.let { str(it, "env") } ?: "—") }
                    // Both an empty initiator and a missing status show a dash.
                    row("B2C initiator") { Text(s?.let { str(it, "initiator") }?.ifEmpty { "—" } ?: "—") }
                    row("Phone format") { Text("2547XXXXXXXX") }
                    row("Callbacks") {
                        // Comparing with true treats a missing status the same as false.
                        if (s?.let { bool(it, "callbacks") } == true) Pill(tone = "ok", text = "verified · basic auth")
                        else Pill(tone = "warn", text = "set API_BASE_URL to enable")
                    }
                }
                Small("Credentials are held encrypted server-side and are never shown here. A B2C success is accepted only when the callback verifies.")
            }

            // eTIMS
            Card("KRA eTIMS") {
                KV {
                    row("Mode") {
                        // A missing status counts as not stub, so the pill shows "live" until data
                        // says otherwise.
                        val stub = s?.let { bool(it, "etims_stub") } == true
                        Pill(tone = if (stub) "warn" else "ok", text = if (stub) "stub" else "live")
                    }
                    row("Document") { Text("Credit note · 16% VAT") }
                }
                Small("Every credit note is validated and submitted on issue, producing a control number.")
            }

            // Outbound mail
            EmailCard()
        }
    }
}

/**
 * Shows the outbound mail setup and, for a bridge_admin using SMTP, a form that sends a test
 * email.
 */
@Composable
private fun EmailCard() {
    val app = LocalApp.current
    val me = app.me
    val mail = rememberData("/v1/mail/status")
    // While m is null, the detail rows are hidden, smtp is false, and the card shows the text for
    // the log-only case.
    val m = mail.data as? JsonObject
    var to by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // busy disables the button while the request runs. The finally block clears it after success,
    // failure or cancellation.
    suspend fun test() {
        busy = true
        try {
            // An empty or blank address sends an empty body, and the toast then names the address
            // given in the response.
            val body = if (to.trim().isNotEmpty()) jo("to" to to.trim()) else jo()
            val r = o(app.api.post("/v1/mail/test", body))
            app.toast("Test email sent to ${str(r, "to")}. Check the inbox (and spam).")
            // The status is reloaded so that the seven-day counts and the last error take in the
            // test.
            mail.reload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            app.toast(e.errorText(), "danger")
        } finally {
            busy = false
        }
    }

    // Any mode other than exactly "smtp", or no data at all, is treated as log-only.
    val smtp = m?.let { str(it, "mode") } == "smtp"
    Card("Email (SMTP)") {
        if (m != null) {
            KV {
                row("Mode") {
                    if (smtp) Pill(tone = "ok", text = "SMTP relay") else Pill(tone = "warn", text = "DEV · log only")
                }
                if (smtp) {
                    // Any security value other than "ssl" or "starttls", including a missing one,
                    // is shown as "no encryption".
                    val sec = when (str(m, "security")) { "ssl" -> "SSL"; "starttls" -> "STARTTLS"; else -> "no encryption" }
                    row("Server") { Text("${str(m, "host")}:${int(m, "port")} · $sec") }
                    row("Signs in as") { Text(str(m, "username").ifEmpty { "no authentication" }) }
                    row("Sends from") { Text("${str(m, "from_name")} <${str(m, "from_email")}>") }
                }
                row("Last 7 days") { Text("${int(m, "mail_sent_7d")} sent · ${int(m, "mail_failed_7d")} failed") }
                // The error row appears only when the key is present.
                if (has(m, "last_error")) row("Last error") { Text(str(m, "last_error"), color = MaterialTheme.colorScheme.error) }
            }
        }

        // The test button is offered to a bridge_admin only.
        if (smtp && me.role == "bridge_admin") {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                OutlinedTextField(
                    to, { to = it },
                    Modifier.width(280.dp),
                    placeholder = { Text("Send a test to…") },
                    singleLine = true,
                )
                // The second argument is the variant, and busy is passed on so the button reflects
                // the running request.
                Btn("Send test email", "primary", busy = busy) { test() }
            }
        }

        Small(
            if (smtp)
                "Welcome messages, invoices and other notices go out through this server. A message it refuses is retried four times over 15 minutes, then marked failed."
            else
                "With no mail server set up, email is recorded as sent but nothing leaves the system. The mail server is a server setting.",
        )
    }
}
