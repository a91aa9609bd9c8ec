/*
 * Renders an employee's profile strip: one summary request feeds a framed block of stat buttons,
 * and picking a button docks that topic's panel beneath the block. Which panel is open lives in
 * the shared LocalSmart value, so the buttons, the Back link and any other reader of that value
 * stay in step. Buttons are laid out by SmartRow in equal-width bands, and a narrow screen folds
 * the extras behind a "More" cell. Each panel fetches its own data. UserPanel also sends sign-up
 * invitations and then reloads the summary, so the user button changes state straight after.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.*
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.*
import com.calrobex.bridgehr.ui.*
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate

/** Plain names of the second sign-in step. */
private val MFA_NAME = mapOf("totp" to "authenticator", "email" to "email code", "sms" to "SMS code")

/** A stat inside a button: a bold numeral with an optional small prefix and suffix. */
@Composable
private fun Fig(value: String, prefix: String? = null, suffix: String? = null) =
    Row(verticalAlignment = Alignment.Bottom) {
        // The prefix and suffix are smaller than the numeral, and the 2dp bottom padding raises
        // them off the row's bottom edge, where the larger numeral ends.
        if (prefix != null) Text(prefix, color = Qf.inkSoft, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 2.dp))
        // The "tnum" feature gives digits equal widths, so figures of the same length line up
        // across neighbouring buttons.
        Text(value, color = Qf.ink, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, fontFamily = display, lineHeight = 21.sp,
            style = TextStyle(fontFeatureSettings = "tnum"))
        // Only a non-null suffix is drawn, so callers such as the leave button pass " days" with
        // its leading space.
        if (suffix != null) Text(suffix, color = Qf.inkSoft, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 2.dp))
    }


// --- the compliance buttons --------------------------------------------------

private val SPECS = mapOf(
    "paye" to StatSpec("PAYE (KRA)", "KRA PIN", "kra_pin", listOf(
        Triple("gross", "Gross", false), Triple("taxable", "Taxable pay", false),
        Triple("tax_charged", "Tax", false), Triple("relief", "Personal relief", false),
        Triple("insurance_relief", "Insurance relief", false), Triple("paye", "PAYE", true),
    ), "Tax on the bands less relief, as on the P9."),
    "nssf" to StatSpec("NSSF", "NSSF no.", "nssf_no", listOf(
        Triple("gross", "Gross", false), Triple("nssf_tier1", "Tier I", false),
        Triple("nssf_tier2", "Tier II", false), Triple("nssf", "Employee", true),
        Triple("employer_nssf", "Employer", false),
    ), "6% from the employee and 6% from the employer: tier I on pay up to the lower limit, tier II on pay above it."),
    // Employee-only, so there is no employer column.
    "shif" to StatSpec("SHIF (SHA, formerly NHIF)", "SHA no.", "sha_no", listOf(
        Triple("gross", "Gross", false), Triple("shif", "SHIF", true),
    ), "2.75% of gross pay, at least Ksh 300, from the employee only."),
    "ahl" to StatSpec("Housing levy", "KRA PIN", "kra_pin", listOf(
        Triple("gross", "Gross", false), Triple("ahl", "Employee", true),
        Triple("employer_ahl", "Employer", false),
    ), "1.5% of gross pay from the employee, matched by the employer."),
)

/**
 * Buttons are sorted by their index here, whatever order the summary sections add them in. Every
 * key added below is listed, so no button gets index -1 and jumps to the front. sortedBy is
 * stable, so the order is fully fixed.
 */
private val ORDER = listOf("contracts", "payslips", "p9", "allowances", "deductions",
    "penalties", "user", "paye", "nssf", "shif", "ahl", "academy", "leave", "attendance",
    "loans", "appraisals", "salary")

/**
 * Builds one SmartBtn per summary figure, sorts them by ORDER, folds any that don't fit, and shows
 * the panel for the button whose key equals the shared open value.
 */
@Composable
fun EmployeeButtons(row: JsonObject) {
    val app = LocalApp.current
    val id = row.int("id")
    // The id is passed as a key to rememberData, along with the URL.
    val s = rememberData("/v1/employees/$id/summary", id)
    // The open button's key is shared, not local. Setting it opens a panel, and setting "" closes
    // it.
    val open = LocalSmart.current
    // Whether the folded buttons are shown. Only the "More" cell sets it, and nothing here sets it
    // back to false.
    var all by remember { mutableStateOf(false) }

    // Until the summary arrives, an empty 44dp framed box holds the block's place, and nothing
    // else is drawn.
    if (s.data == null) {
        Box(Modifier.fillMaxWidth().height(44.dp).boxed(10.dp, borderColor = Qf.goldLine))
        return
    }
    val sum = s.obj
    // Each section adds its buttons only when the summary holds that object, so a missing section
    // simply has no button.
    val btns = buildList {
        // There are four account states, checked in this order. A signed-up user wins even if an
        // invite date is still present. A pending invite comes next, then a bare account (an id
        // with neither) that uses the field-app PIN, then no account at all.
        sum.obj("user")?.let { u ->
            add(when {
                u.has("signed_up_at") -> SmartBtn(
                    "user", "key", "User · ${MFA_NAME[u.str("mfa_method")] ?: "no 2nd step"}",
                    if (u.has("last_login_at")) "Last signed in ${date(u.str("last_login_at"))}"
                    else "Hasn't signed in since") { Fig("✓") }
                u.has("invite_expires") -> SmartBtn(
                    "user", "key", "Sign-up pending",
                    "The link works until ${date(u.str("invite_expires"))}") { Fig("…") }
                u.has("id") -> SmartBtn("user", "key", "Field app only",
                    "Signs in to the field app with a PIN. Invite them for a full sign-up.") { Fig("PIN") }
                else -> SmartBtn("user", "key", "Create user",
                    "No login yet: send an invitation to sign up") { Fig("+") }
            })
        }
        // Singular label only when the count is exactly 1. The title adds the start and end
        // clauses only when the current contract carries them.
        sum.obj("contracts")?.let { c ->
            val cur = c.obj("current")
            val n = c.int("count")
            add(SmartBtn("contracts", "contract",
                if (n == 1) "Contract" else "Contracts",
                if (cur != null) "Current: ${label(cur.str("type"))}" +
                    (if (cur.has("start")) " from ${date(cur.str("start"))}" else "") +
                    (if (cur.has("end")) ", ends ${date(cur.str("end"))}" else "")
                else "No running contract") { Fig("$n") })
        }
        // Payslips yields two buttons. The P9 one carries a link, so tapping it navigates instead
        // of opening a panel (see the click handler below).
        sum.obj("payslips")?.let { p ->
            val n = p.int("count")
            add(SmartBtn("payslips", "receipt",
                if (n == 1) "Payslip" else "Payslips",
                null) { Fig("$n") })
            add(SmartBtn("p9", "doc", "P9 tax card",
                "${p.int("p9_months")} month(s) on the ${p.int("year")} P9",
                "/payroll/p9-card/$id?year=${p.int("year")}") { Fig("${p.int("year")}") })
        }
        // All four statutory buttons show the same single period. The note is blank once the run
        // is locked or paid, and otherwise warns that the figures can still change.
        sum.obj("statutory")?.let { p ->
            val m = monthLbl(p.str("period"))
            // Any run_status other than "locked" or "paid", including an empty one, adds the
            // warning.
            val note = if (p.str("run_status") == "locked" || p.str("run_status") == "paid") ""
                else " (payroll not locked yet)"
            add(SmartBtn("paye", "receipt", "PAYE (KRA) · $m",
                "PAYE for ${monthName(p.str("period"))}$note") { Fig(ksh(p.num("paye")), "Ksh ") })
            add(SmartBtn("nssf", "wallet", "NSSF · $m",
                "Employee's NSSF for ${monthName(p.str("period"))}; the employer adds Ksh " +
                    "${ksh(p.num("employer_nssf"))}$note") { Fig(ksh(p.num("nssf")), "Ksh ") })
            add(SmartBtn("shif", "plus", "SHIF (SHA) · $m",
                "SHIF (formerly NHIF) for ${monthName(p.str("period"))}$note") { Fig(ksh(p.num("shif")), "Ksh ") })
            add(SmartBtn("ahl", "building", "Housing levy · $m",
                "Employee's levy for ${monthName(p.str("period"))}; the employer adds Ksh " +
                    "${ksh(p.num("employer_ahl"))}$note") { Fig(ksh(p.num("ahl")), "Ksh ") })
        }
        // Counts are the figures. A monthly total of exactly 0.0 leaves the title null, so there
        // is no subtitle line.
        sum.obj("standing")?.let { e ->
            add(SmartBtn("allowances", "plus", "Allowances",
                if (e.num("allowances_total") == 0.0) null
                else "Ksh ${ksh(e.num("allowances_total"))} a month") { Fig("${e.int("allowances")}") })
            add(SmartBtn("deductions", "minus", "Deductions",
                if (e.num("deductions_total") == 0.0) null
                else "Ksh ${ksh(e.num("deductions_total"))} a month") { Fig("${e.int("deductions")}") })
        }
        // The label shows the pending count only when it is non-zero. The figure is the total of
        // all penalties, not just the pending ones.
        sum.obj("penalties")?.let { p ->
            add(SmartBtn("penalties", "alert",
                if (p.int("pending") != 0) "Penalties · ${p.int("pending")} pending" else "Penalties",
                if (p.num("approved_total") == 0.0) "No penalty deductions this year"
                else "Ksh ${ksh(p.num("approved_total"))} approved this year") { Fig("${p.int("total")}") })
        }
        // Only exactly one open loan gets the singular label, so zero open loans reads "Loans".
        sum.obj("loans")?.let { p ->
            add(SmartBtn("loans", "wallet",
                if (p.int("open") == 1) "Loan" else "Loans",
                if (p.num("balance") == 0.0) null
                else "Ksh ${ksh(p.num("balance"))} still owed") { Fig("${p.int("open")}") })
        }
        // The annual balance is trimmed: 21.0 shows as "21 days" and 10.5 as "10.5 days".
        sum.obj("leave")?.let { p ->
            add(SmartBtn("leave", "sun", "Annual leave",
                if (p.int("pending") != 0) "${p.int("pending")} request(s) waiting" else null) {
                Fig("${p.num("annual").trim1()}", suffix = " days")
            })
        }
        // The tracked flag picks the button. An untracked company gets a dash and an explanatory
        // title instead of a count.
        sum.obj("attendance")?.let { p ->
            add(if (p.bool("tracked")) SmartBtn("attendance", "clock", "Days at work",
                    "This month, from fingerprint and GPS punches") { Fig("${p.int("days")}") }
                else SmartBtn("attendance", "clock", "Attendance",
                    "Not recorded for this company") { Fig("–") })
        }
        sum.obj("academy")?.let { p ->
            add(SmartBtn("academy", "cap", "Academy",
                "${p.int("attended")} attended · ${p.int("certificates")} certificate(s)") { Fig("${p.int("trainings")}") })
        }
        sum.obj("appraisals")?.let { p ->
            add(SmartBtn("appraisals", "star", "Appraisals",
                if (p.has("last_rating")) "Last rated ${label(p.str("last_rating"))}" else null) { Fig("${p.int("count")}") })
        }
        sum.obj("salary")?.let { p ->
            add(SmartBtn("salary", "chart", "Salary changes") { Fig("${p.int("changes")}") })
        }
    }.ifEmpty { return }.let { b -> b.sortedBy { ORDER.indexOf(it.key) } }
    // Null when nothing is open, or when the open key matches none of the built buttons, for
    // example "" after Back.
    val active = btns.firstOrNull { it.key == open.value }
    val shape = RoundedCornerShape(10.dp)

    // The buttons in one framed block, with the open panel docked under it.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // How many buttons stay on show before the rest fold away.
            val fit = maxOf(2, ((maxWidth.value + 1f) / 133).toInt() - 1)
            // fit matches SmartRow's cells per band at its default 132dp cell and 1dp gap, minus
            // one cell kept for "More". For example, 800dp gives (801 / 133) = 6, minus 1, so fit
            // = 5. Folding starts only above fit + 1 buttons, because "More" would take the freed
            // cell anyway. An open button beyond the cut stays on show.
            val shown = if (!all && btns.size > fit + 1)
                btns.filterIndexed { i, b -> i < fit || b.key == open.value } else btns
            // Clipping to the shape keeps the cells inside the rounded border. The 1dp gaps
            // SmartRow leaves between cells expose this gold background as dividing lines.
            val box = Modifier.fillMaxWidth().clip(shape)
                .background(Qf.goldRule)
                .border(1.dp, Qf.goldLine, shape)
            Box(box) {
                SmartRow {
                    // A button is highlighted when its key is the open one. Tapping an already
                    // open button sets the same key again, so it does not toggle closed.
                    for (b in shown) SmartBtn(b.icon, b.label, b.title, b.key == open.value, {
                        val link = b.link
                        // Linked buttons (only P9 here) leave the page. All others open their
                        // panel in place.
                        if (link != null) app.go(link) else open.value = b.key
                    }, b.value)
                    // The count is the number of hidden buttons, e.g. 17 buttons with 5 shown
                    // gives "12 things to review".
                    if (shown.size < btns.size) SmartBtn("plus", "More", "${btns.size - shown.size} things to review",
                        false, { all = true })
                }
            }
        }

        // The panel area exists only while an open key matches a built button.
        if (active != null) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clearing the open key to "" makes active null on the next composition, which removes
            // this whole column.
            Text("‹ Back to ${row.str("first_name")} ${row.str("last_name")}",
                color = Qf.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .clickable { open.value = "" }.padding(vertical = 4.dp))
            active.title?.let { Small(it, Qf.inkSoft) }
            // The user panel needs the summary's user object and the summary's reload, so a sent
            // invitation refreshes the button too. Every other key goes through Panel.
            if (active.key == "user" && sum.obj("user") != null) {
                UserPanel(row, sum.obj("user")!!, s::reload)
            } else Panel(active.key, row)
        }
    }
}


/** The sign-in account of one employee: how they sign in, and an invitation
 *  to sign up (a new invitation replaces the old link). */
@Composable
private fun UserPanel(row: JsonObject, u: JsonObject, refresh: () -> Unit) {
    val app = LocalApp.current
    // Prefills from the sign-in email, then the work email, then the private one. It is remembered
    // without keys, so a later summary reload does not overwrite what was typed.
    var to by remember { mutableStateOf(u.strOrNull("email")
        ?: u.strOrNull("work_email") ?: u.strOrNull("private_email") ?: "") }
    var err by remember { mutableStateOf("") }
    // A person who has left gets a warning banner in place of the invite form.
    val exited = row.str("status") == "exited"
    val signedUp = u.has("signed_up_at")
    Card("User and sign-in",
        "An invitation lets them set a password, security questions and a second step") {
        KV {
            row("Signs in with") {
                // With no sign-in email, a signed-up user still reads "Email". Anyone else is
                // shown as not set up.
                if (u.has("email")) Text(u.str("email"))
                else Muted(if (signedUp) "Email" else "Not set up to sign in yet")
            }
            row("Second step") {
                val m = u.str("mfa_method")
                // An empty method means no second step. Unknown methods fall back to label(m).
                if (m.isEmpty()) Muted("None") else Text(MFA_NAME[m] ?: label(m))
            }
            // Signed up shows its date; otherwise a pending invitation shows when its link
            // expires; otherwise "Not yet".
            text("Signed up",
                if (signedUp) date(u.str("signed_up_at")) else
                    if (u.has("invite_expires")) "Invited · link works until ${date(u.str("invite_expires"))}" else "Not yet")
            if (u.has("last_login_at")) text("Last sign-in", date(u.str("last_login_at")))
        }
        if (exited) Banner("They have left. Restore them and make them active before inviting them.", "warn")
        else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any edit clears the previous error, which also drops the field's invalid styling.
            Input(to, { to = it; err = "" }, label = "Their email", keyboard = KeyboardType.Email,
                invalid = err.isNotEmpty())
            if (err.isNotEmpty()) Text(err, color = Qf.danger, fontSize = 12.sp)
            // The first invitation also creates the user. The button is enabled only while the
            // text contains an "@".
            Btn(if (!signedUp && !u.has("invite_expires"))
                    "Create user and send invitation" else "Send a new invitation", "primary",
                enabled = "@" in to) {
                // The address is trimmed and lowercased before sending, so case and stray spaces
                // typed in the field don't reach the request.
                val body = buildJsonObject {
                    put("employee_id", row.int("id")); put("email", to.trim().lowercase())
                }
                // On success the summary reloads, which moves the user button and this panel to
                // the pending state. On failure the exception message is shown under the field.
                try {
                    app.api.request("POST", "/v1/accounts/invite", body)
                    refresh()
                } catch (e: Exception) { err = e.message ?: "" }
            }
        }
        Small("The email links to a sign-up page that works once, for 3 days. A new " +
            "invitation replaces the old link." +
            if (signedUp) " Sending one again lets them choose a new password and second step." else "")
    }
}

/** Lays its cells out in bands of as many as fit at `minCell` wide; each band
 *  spans the full width and every cell in a band is as tall as its tallest. */
@Composable
private fun SmartRow(minCell: Dp = 132.dp, content: @Composable () -> Unit) {
    // The policy is rebuilt only when minCell changes.
    val policy = remember(minCell) {
        MeasurePolicy { ms, cs ->
            val gap = 1.dp.roundToPx()
            val w = cs.maxWidth
            // No children gives a zero-height layout at full width.
            if (ms.isEmpty()) return@MeasurePolicy layout(w, 0) {}
            val minPx = minCell.roundToPx()
            // Cells per band never exceed the child count and never drop below 1. For example, w =
            // 1000px, minPx = 264 and gap = 2 give 1002 / 266 = 3.
            val perRow = ((w + gap) / (minPx + gap)).coerceAtMost(ms.size).coerceAtLeast(1)
            // The last band may hold fewer cells, which then share the full width and come out
            // wider.
            val rows = ms.chunked(perRow).map { band ->
                val cellW = (w - gap * (band.size - 1)) / band.size
                // Each band is as tall as its tallest cell's intrinsic height at the band's cell
                // width.
                val h = band.maxOf { it.maxIntrinsicHeight(cellW) }
                band.mapIndexed { i, m ->
                    // The last cell in a band takes what is left of the width
                    // (cellW rounds down on every one before it).
                    val bw = if (i == band.size - 1) w - (cellW + gap) * (band.size - 1)
                        else cellW
                    // Fixed constraints force every cell in a band to the same height h.
                    m.measure(Constraints.fixed(bw, h))
                }
            }
            // A band's height is read from its first placeable, since all of them were fixed to h.
            // Gaps come only between bands.
            val totalH = rows.sumOf { it[0].height } + gap * (rows.size - 1)
            layout(w, totalH) {
                var y = 0
                rows.forEach { band ->
                    var x = 0
                    // Cells are placed left to right with the gap between them. The gaps are left
                    // uncovered.
                    band.forEach { p -> p.place(x, y); x += p.width + gap }
                    y += band[0].height + gap
                }
            }
        }
    }
    Layout(content, Modifier, policy)
}

/**
 * One decimal place with a trailing ".0" dropped: 7.0 gives "7" and 7.25 gives fmt's one-decimal
 * form.
 */
private fun Double.trim1(): String = fmt(this, 1).removeSuffix(".0")
/**
 * Both functions compile to a static trim1(double) in this file's class, so the JVM name has to
 * differ for them to coexist.
 */
@JvmName("trim1Of") internal fun trim1(v: Double): String = v.trim1()

@Composable
private fun Panel(key: String, row: JsonObject) {
    // Every record panel is scoped to this employee by the same single-entry map.
    val emp = mapOf("employee_id" to row.int("id"))
    // "user" is handled before Panel is reached, and "p9" navigates away, so neither has a branch
    // here. Several keys map to differently named resources, e.g. "academy" to "attendees".
    when (key) {
        "payslips" -> Payslips(row)
        "leave" -> EmpLeave(row)
        "contracts" -> RecordCards("contracts", "Contracts", emp)
        "allowances" -> RecordCards("allowances", "Allowances", emp)
        "deductions" -> RecordCards("deductions", "Deductions", emp)
        "penalties" -> RecordCards("penalties", "Penalty deductions", emp)
        "academy" -> RecordCards("attendees", "Academy: trainings", emp)
        "appraisals" -> RecordCards("appraisals", "Appraisals", emp)
        "salary" -> RecordCards("pay-history", "Salary history", emp)
        "loans" -> RecordCards("loans", "Loans & advances", emp)
        "attendance" -> EmpAttendance(row)
        "paye", "nssf", "shif", "ahl" -> StatStatement(row, key)
    }
}

/** One record family on a person, filtered to them: each record is its own
 *  card, and "Add" carries the employee into the new record. */
@Composable
private fun RecordCards(
    res: String, title: String, scope: Map<String, Int>,
) {
    // Resource definitions. Nothing is drawn until the named resource is found among them.
    val meta = rememberMeta()
    val app = LocalApp.current
    val def = meta?.firstOrNull { it.name == res }
    // For example, {employee_id=42} becomes "f.employee_id=42" in the list query.
    val filter = scope.entries.joinToString("&") { "f.${it.key}=${it.value}" }
    // No URL is passed until the definition is known. The data call comes before the early return,
    // so it runs on every composition.
    val data = rememberData(if (def != null) "/v1/r/$res?$filter" else null, filter, def?.name)
    if (def == null) return
    // Scope fields are hidden because every card shares their value. Image fields are hidden too.
    val shownF = def.fields.filter { it.name !in scope && it.type != "image" }
    // The first remaining field becomes the card's link. With no fields left, the card has no
    // link.
    val keyF = shownF.firstOrNull()
    // The "new" route gets the same scope without the "f." prefix, e.g. "employee_id=42", so the
    // new record starts tied to this person.
    val scopeQuery = scope.entries.joinToString("&") { "${it.key}=${it.value}" }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Add appears only when the definition allows creating.
        CardHead(title, actions = if (def.can.create) {
            { Btn("Add", small = true) { app.go("/$res/new?$scopeQuery") } }
        } else null)
        val rows = data.rows
        // null rows means still loading, which is distinct from an empty result.
        when {
            rows == null -> Loading()
            rows.isEmpty() -> Empty("None yet." + if (def.can.create)
                " Add the first one above." else "")
            else -> rows.forEach { r ->
                Column(Modifier.fillMaxWidth().boxed(10.dp, borderColor = Qf.goldLine)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The leading field opens the record; the rest of it follows below.
                    androidx.compose.foundation.layout.FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The link text is the key field's value, and it opens the record by id.
                        if (keyF != null) LinkBtn(r.str(keyF.name)) { app.go("/$res/view/${r.int("id")}") }
                        if (r.has("status")) Muted(label(r.str("status")))
                    }
                    // The link field (matched by identity) and status are left out, since the head
                    // row already shows them.
                    RecordSheet(shownF.filter { it !== keyF && it.name != "status" }, r)
                }
            }
        }
    }
}

// --- the employee's own pay and leave, under the person ----------------------

/** The person's payslips, a row each, each opening its payslip. */
@Composable
private fun Payslips(row: JsonObject) {
    val app = LocalApp.current
    // The person's id is both the URL part and the reload key.
    val d = rememberData("/v1/payroll/employees/${row.int("id")}/payslips", row.int("id"))
    val cols = listOf(
        Col("period", "Month") { Muted(monthLbl(it.str("period"))) },
        Col("run_status", "Payroll") { Muted(label(it.str("run_status"))) },
        Col("days_worked", "Days", true) { Muted(fmt(it.num("days_worked"), 0)) },
        Col("gross", "Gross", true) { Muted(ksh(it.num("gross"))) },
        Col("paye", "PAYE", true) { Muted(ksh(it.num("paye"))) },
        Col("statutory", "NSSF+SHIF+AHL", true) { Muted(ksh(it.num("statutory"))) },
        Col("other_ded", "Other", true) { Muted(ksh(it.num("other_ded"))) },
        Col("net", "Net", true) { Muted(ksh(it.num("net"))) },
        Col("pay_status", "Paid") { Muted(if (it.str("pay_status") == "paid") "Paid" else "Not yet") },
    )
    Card("Payslips", "Payslips are final once the payroll is locked") {
        // A row opens the payslip by its own id.
        Table(d.rows, cols,
            onRowClick = { app.go("/payroll/payslip/${it.int("id")}") },
            emptyText = "No payroll has included them yet.")
    }
}

/** One statutory deduction for the person over a year: the year's figures
 *  and a line per payslip, with the P9 a tap away for PAYE. */
@Composable
private fun StatStatement(row: JsonObject, which: String) {
    val app = LocalApp.current
    // The year choices count back from the device's current year.
    val thisYear = LocalDate.now().year
    var year by remember { mutableIntStateOf(thisYear) }
    // The year is part of both the URL and the keys, so choosing another year refetches.
    val d = rememberData("/v1/payroll/employees/${row.int("id")}/statutory?year=$year",
        row.int("id"), year)
    // Holds the identifier shown in the header, read by the spec's whoKey.
    val e = d.obj.obj("employee")
    // Each line's id is replaced by its line_id.
    val rows = d.rows?.map { it.copyWith("id" to it.int("line_id")) }
    // getValue throws on an unknown key. Panel only passes the four keys that SPECS defines.
    val s = SPECS.getValue(which)
    // A missing field or no rows adds nothing, so the total falls to 0.0 while loading.
    fun sum(key: String): Double = (rows ?: emptyList()).sumOf { it.num(key) }
    // The employer's share is counted into the total for NSSF and the levy.
    val total = when (which) {
        "nssf" -> sum("nssf") + sum("employer_nssf")
        "ahl" -> sum("ahl") + sum("employer_ahl")
        else -> sum(which)
    }
    Card("${s.title} · $year", note = s.note, actions = {
        Box(Modifier.width(110.dp)) {
            // Offers the current year and the two before it. The chosen string is parsed back to
            // an Int.
            Select("$year", (0..2).map {
                val y = thisYear - it; "$y" to "$y" },
                { year = it.toInt() })
        }
        if (which == "paye") LinkBtn("Open the P9",
            modifier = Modifier.align(Alignment.CenterVertically)) {
            // The P9 card opens for the year chosen in the selector.
            app.go("/payroll/p9-card/${row.int("id")}?year=$year")
        }
    }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column {
                Small(s.whoLabel, Qf.inkSoft)
                // Blank when the statement has no employee object or lacks the field.
                Text(e?.str(s.whoKey) ?: "", color = Qf.ink)
            }
            Column {
                Small("Total", Qf.inkSoft)
                // For nssf and ahl this header total includes the employer share. The footer sums
                // below stay per column, so two months of 500 employee and 500 employer show 2,000
                // here but 1,000 under "Employee".
                Text("Ksh ${ksh(total)}", color = Qf.ink, fontWeight = FontWeight.Bold)
            }
        }
        // Rows are withheld until the first response arrives, so the table shows its loading
        // state.
        Table(if (d.data != null) rows else null, buildList {
            add(Col("period", "Month") { Muted(monthLbl(it.str("period"))) })
            // One right-aligned column per spec entry. The entry flagged strong is the deduction
            // itself and is drawn bold.
            s.cols.forEach { (k, h, strong) ->
                add(Col(k, h, true) { r ->
                    if (strong) Text(ksh(r.num(k)), fontWeight = FontWeight.Bold) else Muted(ksh(r.num(k)))
                })
            }
        },
            emptyText = "No payroll in $year included them.",
            onRowClick = { app.go("/payroll/payslip/${it.int("line_id")}") },
            footer = if (rows.isNullOrEmpty()) null else
                mapOf("period" to @Composable { Muted("${rows.size} months") }) +
                    s.cols.associate { (k, _, strong) ->
                        k to @Composable {
                            // Each footer cell sums its own column over every line in the year.
                            val t = rows.sumOf { it.num(k) }
                            if (strong) Text(ksh(t), fontWeight = FontWeight.Bold) else Muted(ksh(t))
                        }
                    })
    }
}

/** The person's leave: live balances on top, every request beneath. */
@Composable
private fun EmpLeave(row: JsonObject) {
    val app = LocalApp.current
    val emp = row.int("id")
    // Scoped to the person's own company.
    val balances = rememberData(cq("/v1/leave/balances?employee=$emp", row.int("tenant_id")), emp)
    val requests = rememberData(cq("/v1/leave/requests?employee=$emp", row.int("tenant_id")), emp)
    // Only the first balances row is read. Entries whose value isn't a JSON object are dropped,
    // and no data gives an empty list.
    val balMap = balances.rows?.firstOrNull()?.obj("balances")
        ?.entries?.mapNotNull { (k, v) -> (v as? JsonObject)?.let { k to it } } ?: emptyList()
    Card("Leave", actions = { LinkBtn("Open Leave") { app.go("/leave") } }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Balances show a spinner until their first response, independently of the requests
            // table.
            if (balances.data == null) Loading()
            else EmpLeaveBalances(balMap, balances)
        }
        // The type and reason columns use Col's default text rendering.
        Table(requests.rows, listOf(
            Col("leave_type", "Type"),
            Col("start_date", "Dates") { Muted("${date(it.str("start_date"))} – ${date(it.str("end_date"))}") },
            Col("days", "Working days", true),
            Col("reason", "Reason"),
            Col("status", "Status") { Muted(label(it.str("status"))) },
        ), emptyText = "No leave requests.")
    }
}


/**
 * Shows this month's attendance register, or a note when the company records no attendance, based
 * on the summary's tracked flag.
 */
@Composable
private fun EmpAttendance(row: JsonObject) {
    val empId = row.int("id")
    // Whether the company records attendance comes from the same summary the
    // buttons fetched; one that doesn't gets a note instead of a register.
    val summary = rememberData("/v1/employees/$empId/summary", empId)
    val att = summary.obj.obj("attendance")
    // Null while the summary loads or when it has no attendance section.
    val tracked = att?.bool("tracked")
    // The register is requested only once tracked is true. tracked is a key, so the request starts
    // when the flag turns true.
    val d = rememberData(
        if (tracked == true) cq("/v1/attendance/register?employee=$empId", row.int("tenant_id")) else null,
        empId, tracked)
    // While the summary is still loading, tracked is null and this branch is skipped. The register
    // card below then stays empty until data arrives.
    if (summary.data != null && tracked != true) {
        Card("Attendance") {
            // A blank company label falls back to "This company".
            val co = row.str("tenant_id__label")
            Muted("${co.ifEmpty { "This company" }} doesn't record attendance yet: it has " +
                "no fingerprint device and no GPS field staff. Until it does, payroll pays " +
                "full months and counts no absences. Add a device under Settings › Biometric " +
                "devices, or mark people as field staff to check in by GPS.")
        }
        return
    }
    // The register's first row is this person's month.
    val a = d.rows?.firstOrNull()
    Card("Attendance this month", "As payroll will count it") {
        // A failed register request shows its error as a warning, above whatever data is present.
        if (d.error.isNotEmpty()) Banner(d.error, "warn")
        if (a != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                EmpAttendanceStats(a)
            }
            // Rest days are dropped unless there was a check-in on them, so work done on a rest
            // day still appears.
            Table(a.arr("days").filter { it.str("status") != "rest" || it.has("in") }, listOf(
                Col("date", "Day") { Muted(date(it.str("date"))) },
                Col("status", "Status") { Muted(label(it.str("status"))) },
                Col("in", "In") { Muted(it.strOrNull("in") ?: "", Modifier) },
                Col("out", "Out") { Muted(it.strOrNull("out") ?: "", Modifier) },
                Col("hours", "Hours", true) { Muted(fmt(it.num("hours"), 1)) },
                Col("ot_hours", "Overtime", true) { Muted(fmt(it.num("ot_hours"), 1)) },
            ), emptyText = "No working days yet this month.")
        } else if (d.data != null) Empty("Not on this month's register (no hire date yet, or they have left).")
    }
}
