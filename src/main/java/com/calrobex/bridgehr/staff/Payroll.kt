/*
 * Payroll screens: the list of runs with panels to calculate or import one, and a single run with
 * its lines, variance flags, documents and statutory breakdown. They also include printable
 * payslips and P9A cards built as HTML, and the statutory returns list where a filing's PRN is
 * recorded. The run list opens a run by id, and a run's lines open payslips. The run screen passes
 * its loaded data and state holders to action helpers and dialogs that post to payroll, M-Pesa and
 * filing endpoints and then reload or navigate. Document screens load JSON, build HTML with esc on
 * text and ksh on amounts, and hand it to DocScreen for display and printing.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.thisPeriod
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.CSV_TYPES
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.DocScreen
import com.calrobex.bridgehr.ui.Eyebrow
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FieldBox
import com.calrobex.bridgehr.ui.Grid
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.MonoText
import com.calrobex.bridgehr.ui.MonthInput
import com.calrobex.bridgehr.ui.P
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.Stat
import com.calrobex.bridgehr.ui.StatusPill
import com.calrobex.bridgehr.ui.TCell
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.boxed
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.esc
import com.calrobex.bridgehr.ui.htmlPage
import com.calrobex.bridgehr.ui.rememberData
import com.calrobex.bridgehr.ui.rememberFilePicker
import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import java.time.YearMonth
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Run statuses after which the figures no longer change. */
private val FINAL = setOf("locked", "paid")

// ── Runs list, with the "new run" and "import" panels ──────────
@Composable
fun PayrollRuns() {
    val app = LocalApp.current
    val d = rememberData(cq("/v1/payroll/runs", app.client), app.client)
    // Which panel is open: "new", "import", or "" for none, so at most one shows at a time.
    val open = remember { mutableStateOf("") }
    // Only payroll officers and bridge admins get the New run and Import buttons.
    val officer = app.me.hasRole("payroll_officer", "bridge_admin")
    Page("Payroll runs", "PAYROLL", "Calculate, review, approve and lock each month's payroll.", actions = {
        if (officer) { Btn("New run", "primary") { setOpenNew(open) }; Btn("Import") { setOpenImport(open) } }
    }) {
        if (open.value == "new") NewRun(app, open)
        if (open.value == "import") ImportRun(app, open)
        // Clicking a row opens that run's screen by its id.
        Table(d.rows, listOf(
            Col("period", "Period", render = { PayrollPeriodCell(it) }),
            Col("client_name", "Company"), Col("kind", "Kind", render = { Text(label(it.str("kind"))) }),
            Col("employees", "People", right = true),
            Col("gross", "Gross", right = true, render = { Text(ksh(it["gross"])) }),
            Col("net", "Net", right = true, render = { Text(ksh(it["net"])) }),
            Col("status", "Status", render = { StatusPill(it.str("status")) }),
        ), onRowClick = { app.go("/payroll/view/${it.int("id")}") }, emptyText = "No payroll runs yet.")
    }
}

/**
 * Panel to calculate a new run. Its state lives inside the panel, so closing it drops the chosen
 * company, period and pay date, and the next opening starts again from the current client and this
 * period.
 */
@Composable
private fun NewRun(app: Ctx, open: MutableState<String>) {
    val tenant = remember { mutableIntStateOf(app.client) }
    val period = remember { mutableStateOf(thisPeriod()) }
    val payDate = remember { mutableStateOf("") }
    Card("New payroll run") {
        Field("Company") { newRunTenantSelect(tenant) }
        newRunDateFields(period, payDate)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("Cancel") { newRunClose { open.value = "" } }
            // The first argument is a callback that opens a run's screen by the id it is given.
            Btn("Calculate", "primary") { app.newRunPayroll({ app.go("/payroll/view/$it") }, tenant, period, payDate) }
        }
    }
}

/**
 * Panel that uploads a CSV as a payroll run for a chosen company and month. Like NewRun, its
 * fields reset each time it opens.
 */
@Composable
private fun ImportRun(app: Ctx, open: MutableState<String>) {
    val tenant = remember { mutableIntStateOf(app.client) }
    val period = remember { mutableStateOf(thisPeriod()) }
    val file = remember { mutableStateOf<Picked?>(null) }
    val pick = rememberFilePicker { file.value = it }
    Card("Import a payroll") {
        PayrollImportNote()
        Field("Company") { newRunTenantSelect(tenant) }
        Field("Period") { MonthInput(value = period.value, onChange = { period.value = it }) }
        Field("File") { FieldBox(file.value?.name ?: "Choose a CSV file", file.value == null) { pick(CSV_TYPES) } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("Cancel") { open.value = "" }
            // Import stays disabled until a file is picked, so the upload always has a chosen
            // file.
            Btn("Import", "primary", disabled = file.value == null) {
                // Set from the response inside the action and read only when app.act reports
                // success.
                var id = 0
                if (app.act("Payroll imported.") {
                        // Sends tenant_id and period as form fields along with the file. The id in
                        // the response is the new run.
                        id = app.api.upload("/v1/payroll/runs/import",
                            mapOf("tenant_id" to tenant.intValue.toString(), "period" to period.value), file.value).o().int("id")
                    }) app.go("/payroll/view/$id")
            }
        }
    }
}

// ── One run: lines, flags, toolbar, documents, statutory breakdown ──
@Composable
fun PayrollRun(id: Int) {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loading is keyed on the run id, so opening another run loads it fresh.
    val d = rememberData("/v1/payroll/runs/$id", id)
    val overrideMsg = remember { mutableStateOf("") }
    val overrideReason = remember { mutableStateOf("") }
    val resolve = remember { mutableStateOf<JsonObject?>(null) }
    val why = remember { mutableStateOf("") }
    val breakdown = remember { mutableStateOf(false) }
    val varianceAt = remember { BringIntoViewRequester() }
    val r = d.data as? JsonObject
    // Until the run arrives as an object, shows the load error if there is one, else a loading
    // text, and renders nothing below.
    if (r == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val me = app.me
    val status = r.str("status")
    val lines = r.arr("lines")
    val flags = r.arr("flags")
    // Only unresolved flags with severity block hold the run back; accepted flags and other
    // severities don't count.
    val openFlags = flags.filter { !it.bool("resolved") && it.str("severity") == "block" }
    val officer = me.hasRole("payroll_officer", "bridge_admin")
    val clientApproves = r.bool("client_approves_payroll")
    // Base name for generated documents: client name and period joined by a dash.
    val fname = "${r.str("client_name")}-${r.str("period")}"
    Page("${r.str("client_name")} · ${monthName(r.str("period"))}", "PAYROLL RUN · ${label(r.str("kind")).uppercase()}",
        "${label(status)} · pay date ${date(r.str("pay_date"))}", actions = {
            PayrollRunActions(app, context, id, fname, officer, status, r, d, openFlags, me, clientApproves, r.obj("funding"), overrideMsg)
            if (officer && status == "submitted") PayrollRunMarkReviewed(openFlags, app, id, d, clientApproves)
            Btn("Statutory breakdown") { breakdown.value = true }
        }) {
        // The banner's link scrolls to the flags card. That card always exists when the banner
        // shows, since open flags are a subset of flags.
        if (openFlags.isNotEmpty()) Banner("warn") {
            Text("${openFlags.size} flag(s) must be accepted before the run goes for review.")
            LinkBtn("Show flags") { scope.launch { VarianceScroll(varianceAt)(this) } }
        }
        Grid(3) {
            Stat("Employees", lines.size.toString())
            Stat("Gross", "Ksh " + ksh(r["gross"]))
            Stat("Net", "Ksh " + ksh(r["net"]))
        }
        // Clicking a line opens that employee's payslip by line id. The footer totals are summed
        // here from the lines, not taken from the run's own gross and net.
        Table(lines, listOf(
            Col("name", "Employee", render = { TCell(it.str("name"), it.str("staff_no")) }),
            Col("basic", "Basic", right = true, render = { PayrollBasicCell(it) }),
            Col("allowances", "Allowances", right = true, render = { PayrollAllowancesCell(it) }),
            Col("overtime", "Overtime", right = true, render = { PayrollOvertimeCell(it) }),
            Col("gross", "Gross", right = true, render = { PayrollGrossCell(it) }),
            Col("paye", "PAYE", right = true, render = { PayrollPayeCell(it) }),
            Col("statutory", "NSSF, SHIF, AHL", right = true, render = { PayrollStatutoryCell(it) }),
            Col("other_ded", "Other", right = true, render = { PayrollOtherDedCell(it) }),
            Col("net", "Net", right = true, render = { PayrollNetCell(it) }),
        ), onRowClick = { app.go("/payroll/payslip/${it.int("id")}") },
            footer = mapOf("name" to { Text("Total") }, "gross" to { Text(ksh(lines.sumOf { it.num("gross") })) },
                "net" to { Text(ksh(lines.sumOf { it.num("net") })) }))
        // The scroll target is attached to this box, which exists only when the run has flags.
        if (flags.isNotEmpty()) Box(Modifier.bringIntoViewRequester(varianceAt)) {
            Card("Variance flags", "Compared with the last payroll") {
                // Officers get Accept on each unresolved flag. It clears any earlier reason and
                // sets resolve to that flag, opening the accept dialog.
                Table(flags, listOf(
                    Col("code", "Flag", render = { PayrollFindingCode(it) }),
                    Col("name", "Employee"), Col("message", "Detail"),
                    Col("resolution", "Reason"),
                    Col("severity", "", render = { PayrollFindingPill(it) }),
                    Col("act", "", render = { f ->
                        if (officer && !f.bool("resolved")) Btn("Accept", small = true) { why.value = ""; resolve.value = f }
                    }),
                ))
            }
        }
        // The documents card is told whether the run is locked or paid, the two states in FINAL.
        Card("Documents") { RunDocumentsContent(r, app, id, status in FINAL, context, fname) }
    }
    // A non-null resolve shows this dialog for that flag; the reason typed here goes into why.
    resolve.value?.let { f ->
        Modal("Accept this flag", { resolve.value = null }, actions = { ResolveButtons(app, f, d, resolve, why) }) {
            Small("${f.str("name")}: ${f.str("message")} Say why the figure is right; the reason stays with the run.")
            WhyTextField(why)
        }
    }
    // overrideMsg is handed to PayrollRunActions; any non-empty value opens this warning, and
    // clearing it closes it. The typed reason is not cleared on cancel, so it is still there if
    // the warning reopens.
    if (overrideMsg.value.isNotEmpty()) Modal("Pay before the company has funded it?", { overrideMsg.value = "" }, actions = {
        Btn("Cancel") { overrideMsg.value = "" }
        Btn("Pay anyway", "danger", disabled = overrideReason.value.isBlank()) {
            // Set to the new batch id inside the action and read only when the action succeeds.
            var batch = 0
            if (app.act("M-Pesa payout prepared. Finance must release it.") {
                    // Creates a payout batch from this run, with the trimmed reason as the
                    // override reason, and then opens that batch.
                    batch = app.api.post("/v1/mpesa/batches/from-run", jo("run_id" to id, "override_reason" to overrideReason.value.trim())).o().int("id")
                }) app.go("/payouts/view/$batch")
        }
    }) {
        P(overrideMsg.value)
        Small("Say what makes it safe to pay now; the reason is kept with the payout.")
        PayrollRunWhyField(overrideReason)
    }
    // Wide dialog; its close callback sets breakdown back to false.
    if (breakdown.value) Modal("Statutory remittances", { breakdown.value = false }, wide = true,
        actions = { StatBreakdownActions(lines, context, r, app) { breakdown.value = false } }) { StatBreakdown(r, lines) }
}

/** The run's statutory totals by agency, from its lines and the rates in force. */
@Composable
private fun StatBreakdown(r: JsonObject, lines: List<JsonObject>) {
    // Total of one field across all of the run's lines.
    fun t(k: String) = lines.sumOf { it.num(k) }
    // A run without a rates object gets an empty one, so every rate below is read through num.
    val rt = r.obj("rates") ?: JsonObject(emptyMap())
    // Employee-side deductions: PAYE, SHIF, both NSSF tiers and the housing levy.
    val own = t("paye") + t("shif") + t("nssf_t1") + t("nssf_t2") + t("ahl")
    // Employer cost: both employer NSSF tiers, the employer housing levy, and the NITA rate
    // charged once per line. With a rate of 50 and 12 lines, that last part is 600.
    val employer = t("er_nssf_t1") + t("er_nssf_t2") + t("er_ahl") + rt.num("nita") * lines.size
    // Also passes two counts: lines with any PAYE, and lines whose SHIF exactly equals the
    // minimum.
    StatRemitTiles(
        t("paye"), lines.count { it.num("paye") > 0 }, lines, t("tax"), t("relief"), t("ins_relief"),
        t("shif"), rt.num("shif_rate"), rt.num("shif_min"), lines.count { it.num("shif") == rt.num("shif_min") },
        t("nssf_t1") + t("nssf_t2"), t("er_nssf_t1") + t("er_nssf_t2"), rt.obj("nssf"),
        t("nssf_t1"), t("nssf_t2"), t("er_nssf_t1"), t("er_nssf_t2"), t("ahl"), t("er_ahl"), rt.obj("ahl"),
        rt.num("nita") * lines.size, rt,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Due date is the 9th of the month after the period, in ISO form. The period must parse as
        // yyyy-MM, or YearMonth.parse throws.
        StatTotals(own, employer, YearMonth.parse(r.str("period")).plusMonths(1).atDay(9).toString())
    }
}

/** Posts a run's status [action] and reloads it. */
suspend fun doAct(app: Ctx, d: DataState, id: Int, action: String, okMsg: String) =
    app.act(okMsg) { app.api.post("/v1/payroll/runs/$id/$action"); d.reload() }


/** [content] with a short reason under it when [text] is given (e.g. why a button is off). */
@Composable
internal fun Hint(text: String?, content: @Composable () -> Unit) =
    Column(horizontalAlignment = Alignment.CenterHorizontally) { content(); if (text != null) Small(text) }

/**
 * Semi-bold text used for titles in document rows, remittance tiles and totals.
 */
@Composable
internal fun SemiBoldText(text: String) = Text(text, fontWeight = FontWeight.SemiBold)

/** A document row: title and description, with its button on the right. */
@Composable
internal fun DocItem(title: String, sub: String, action: @Composable () -> Unit) =
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text column takes all spare width, which pushes the action to the right edge; the
        // end padding keeps the two apart.
        Column(Modifier.weight(1f).padding(end = 10.dp)) { SemiBoldText(title); Small(sub) }
        action()
    }

/** One agency's remittance: its total, the parts it is made of and a note on the rule. */
@Composable
internal fun RemitTile(agency: String, title: String, total: Double, note: String, lines: List<Pair<String, Double>> = emptyList()) =
    Column(Modifier.fillMaxWidth().boxed().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Eyebrow(agency)
        // An empty weighted Box between the title and the amount pushes the amount to the right.
        Row { SemiBoldText(title); Box(Modifier.weight(1f)); MonoText("Ksh " + ksh(total)) }
        // Each part is a label and amount pair, shown without the Ksh prefix that the total
        // carries.
        lines.forEach { (l, v) -> Row { Small(l); Box(Modifier.weight(1f)); MonoText(ksh(v)) } }
        Small(note, Qf.inkFaint)
    }

/**
 * A label over a semi-bold Ksh amount. Declared on FlowRowScope, so it can only be placed inside a
 * FlowRow.
 */
@Composable
internal fun FlowRowScope.RemitTotal(label: String, amount: Double) = Column { Small(label); SemiBoldText("Ksh " + ksh(amount)) }

/** A rate as a percentage: 0.0275 → "2.75%". */
fun pct(rate: Double): String = BigDecimal(rate * 100).round(MathContext(4)).stripTrailingZeros().toPlainString() + "%"

/** Saves the run's per-employee statutory figures as a CSV in Downloads. */
internal suspend fun downloadCsv(rows: List<JsonObject>, context: Context, run: JsonObject, app: Ctx) {
    // Columns in output order. The first row written is these names, and every data row reads the
    // same keys with str.
    val cols = listOf("staff_no", "name", "gross", "paye", "shif", "nssf_t1", "nssf_t2", "er_nssf_t1", "er_nssf_t2", "ahl", "er_ahl")
    app.act {
        // Uses the app's own Downloads folder on external storage, or the internal filesDir when
        // getExternalFilesDir returns null.
        val f = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir,
            "statutory-${run.str("client_name")}-${run.str("period")}.csv")
        // Rows are joined with newlines and values with commas.
        f.writeText((listOf(cols) + rows.map { r -> cols.map { r.str(it) } }).joinToString("\n") { it.joinToString(",") })
        // The toast comes after the write in the same action block and shows the full path of the
        // file.
        app.toast("Saved to ${f.path}")
    }
}

// ── Payslips and P9 cards (documents) ──────────────────────────
private fun payslipHtml(l: JsonObject): String {
    // One table row per label and field pair, with the amount formatted by ksh.
    fun rows(items: List<Pair<String, String>>) = items.joinToString("") { (k, f) -> "<tr><td>$k</td><td class=\"r\">${ksh(l[f])}</td></tr>" }
    // Each payslip ends with a page break, so slips joined together print one per page. NSSF here
    // is the single nssf field, not the two tiers used by the breakdown.
    return """<div class="doc" style="page-break-after:always"><div class="docHead"><div><h2>${esc(l.str("client_name"))}</h2>
<div class="small">${esc(l.str("name"))} · ${esc(l.str("staff_no"))}</div></div><div class="docTitle">Payslip · ${monthName(l.str("period"))}</div></div>
<table class="docTable"><tr><th>Earnings</th><th class="r">Ksh</th></tr>${rows(listOf("Basic salary" to "basic", "Allowances" to "allowances", "Overtime" to "overtime"))}
<tr class="docTotal"><td>Gross pay</td><td class="r">${ksh(l["gross"])}</td></tr></table>
<table class="docTable"><tr><th>Deductions</th><th class="r">Ksh</th></tr>${rows(listOf("PAYE" to "paye", "NSSF" to "nssf", "SHIF" to "shif", "Housing levy" to "ahl", "Other deductions" to "other_ded"))}
<tr class="docTotal"><td>Net pay</td><td class="r">${ksh(l["net"])}</td></tr></table></div>"""
}

/** A run's payslips, one per page. */
@Composable
fun RunPayslips(runId: Int) {
    val app = LocalApp.current
    val context = LocalContext.current
    // Loads the whole run and makes one payslip per entry in its lines.
    val d = rememberData("/v1/payroll/runs/$runId", runId)
    val r = d.data as? JsonObject
    if (r == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val title = "Payslips ${r.str("client_name")} ${monthName(r.str("period"))}"
    // All slips are joined into one HTML page under a single title.
    val html = htmlPage(title, r.arr("lines").joinToString("") { payslipHtml(it) })
    DocScreen(html) { Btn("Back") { app.back() }; Btn("Print", "primary") { printRunHtml(context, html, title) } }
}

/** One payslip (a run line). */
@Composable
fun PayslipDoc(lineId: Int) {
    val app = LocalApp.current
    val context = LocalContext.current
    val d = rememberData("/v1/payroll/lines/$lineId", lineId)
    val l = d.data as? JsonObject
    if (l == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val html = htmlPage("Payslip", payslipHtml(l))
    DocScreen(html) {
        Btn("Back") { app.back() }
        // remember(html) rebuilds the print action only when the HTML changes.
        Btn("Print", "primary", onAsync = remember(html) { PayslipPrintAction(context, html, l, monthName(l.str("period"))) })
    }
}

/**
 * One P9A card as HTML: a row per entry in the card's rows, nine money columns, and a total row.
 */
private fun p9Html(c: JsonObject, year: String): String {
    // Label and field pairs in column order. The same order drives the headers, the monthly cells
    // and the totals.
    val cols = listOf("Basic salary" to "basic", "Benefits" to "allowances", "Gross pay" to "gross", "Defined contribution" to "nssf",
        "Chargeable pay" to "taxable", "Tax charged" to "tax", "Personal relief" to "relief", "Insurance relief" to "ins_relief", "PAYE" to "paye")
    val rows = c.arr("rows")
    // Builds a row from a first cell and one right-aligned ksh cell per amount; cls marks the
    // total row.
    fun tr(first: String, v: List<Double>, cls: String = "") = "<tr class=\"$cls\"><td>$first</td>${v.joinToString("") { "<td class=\"r\">${ksh(it)}</td>" }}</tr>"
    // Each total sums its column's field over all of the card's rows.
    return """<div class="doc" style="page-break-after:always"><div class="docHead"><div><h2>${esc(c.str("client_name"))}</h2>
<div class="small">Employer's PIN ${esc(c.str("employer_pin"))}</div></div><div class="docTitle">P9A · $year</div></div>
<dl class="kv"><dt>Employee</dt><dd>${esc(c.str("name"))} · ${esc(c.str("staff_no"))}</dd><dt>Employee's PIN</dt><dd>${esc(c.str("kra_pin"))}</dd></dl>
<table class="docTable"><tr><th>Month</th>${cols.joinToString("") { "<th class=\"r\">${it.first}</th>" }}</tr>
${rows.joinToString("") { r -> tr(monthName(r.str("period")), cols.map { r.num(it.second) }) }}
${tr("Total", cols.map { k -> rows.sumOf { it.num(k.second) } }, "docTotal")}</table></div>"""
}

/** P9A tax cards: a run's employees (`run=`) or one employee's year (`employee=&year=`). */
@Composable
fun P9Cards(query: String) {
    val app = LocalApp.current
    val context = LocalContext.current
    // The query is appended as given and is also the load key, so a different query loads again.
    val d = rememberData("/v1/payroll/p9?$query", query)
    val o = d.data as? JsonObject
    if (o == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val title = "P9A ${o.str("year")}"
    // Every card is built with the response's top-level year.
    val html = htmlPage(title, o.arr("cards").joinToString("") { p9Html(it, o.str("year")) })
    DocScreen(html) { Btn("Back") { app.p9CardBack() }; Btn("Print", "primary") { p9CardPrint(context, html, title) } }
}

// ── Statutory filing status ────────────────────────────────────
@Composable
fun Statutory() {
    val app = LocalApp.current
    val context = LocalContext.current
    val d = rememberData(cq("/v1/stat/returns", app.client), app.client)
    // The return being marked filed, with its kind and amount; null means no dialog.
    val file = remember { mutableStateOf<Triple<JsonObject, String, Double>?>(null) }
    // PRN typed in the dialog; recordReturn reads it when its action runs.
    val ref = remember { mutableStateOf("") }
    Page("Statutory returns", "KRA · SHA · NSSF",
        "The returns of each locked payroll: download the file, file it on the agency's portal, then record its PRN here.") {
        Table(d.rows, listOf(
            Col("client_name", "Company"), Col("period", "Period", render = { Text(monthName(it.str("period"))) }),
            Col("kind", "Return"), Col("amount", "Amount", right = true, render = { Text(ksh(it["amount"])) }),
            Col("due", "Due", render = { Text(date(it.str("due"))) }),
            Col("reference", "Filed", render = {
                if (it.str("reference").isEmpty()) Pill(tone = "warn", text = "Not filed") else Pill(tone = "ok", text = "PRN " + it.str("reference"))
            }),
            Col("act", "", render = { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // CSV is offered on every row, filed or not.
                    Btn("CSV", small = true) { downloadStatutory(app, context, r.str("kind"), r) }
                    // Mark filed shows only while the row has no reference.
                    if (r.str("reference").isEmpty()) Btn("Mark filed", small = true) { setStatutoryFile(file, Triple(r, r.str("kind"), r.num("amount"))) }
                }
            }),
        ), emptyText = "No locked payroll has returns yet.")
    }
    // Unpacks the triple for the dialog. Dismissing calls cancelStatutory, which clears it and so
    // closes the dialog.
    file.value?.let { (rec, kind, amount) ->
        Modal("Record the $kind return as filed", { cancelStatutory(file) }, actions = { StatutoryButtons(app, rec, kind, amount, d, file, ref) }) {
            Small("${rec.str("client_name")} · ${monthName(rec.str("period"))} · Ksh ${ksh(amount)}")
            Field("PRN (payment registration number)") { StatutoryRefInput(ref) }
        }
    }
}

/**
 * Returns the post as a suspend lambda instead of running it, so ref is read when the lambda runs,
 * not when it is built. The PRN is trimmed and sent with the record's tenant, run and period.
 */
internal fun recordReturn(app: Ctx, record: JsonObject, kind: String, amount: Double, ref: MutableState<String>): suspend () -> Unit = {
    app.api.post("/v1/stat/filings", jo("tenant_id" to record.int("tenant_id"), "run_id" to record.int("run_id"),
        "period" to record.str("period"), "kind" to kind, "amount" to amount, "reference" to ref.value.trim()))
}

/**
 * Clearing the triple closes the dialog; the PRN typed in ref is left as it was.
 */
internal fun cancelStatutory(file: MutableState<Triple<JsonObject, String, Double>?>) { file.value = null }
internal fun setStatutoryFile(file: MutableState<Triple<JsonObject, String, Double>?>, v: Triple<JsonObject, String, Double>?) { file.value = v }
internal fun statutoryRef(ref: MutableState<String>): String = ref.value
internal fun setStatutoryRef(ref: MutableState<String>, v: String) { ref.value = v }
