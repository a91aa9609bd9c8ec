/*
 * Runs the setup wizard for the provider or for one company. SetupWizard reads /v1/setup/status
 * and takes the current step from the user's pick, or the first step not done, or "finish" when
 * every step is done. It then renders that step. A step's "Continue" or "Save and continue" calls
 * back with "done", which moves the wizard to the next step and reloads the status so the done
 * marks refresh. The file also holds the shared form helpers, device location capture for
 * branches, the employee CSV import, the rates and sample payslip views, and the new-company form.
 */
package com.calrobex.bridgehr.staff

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.Fix
import com.calrobex.bridgehr.Locator
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.phone
import com.calrobex.bridgehr.plural
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.*
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// ── Form helpers of the wizard and the company forms ─────────────────────────

/** The text of a JSON value; "" for JSON null, objects, arrays and a missing value. */
@JvmName("jsTextOf") fun jsText(e: JsonElement?): String = (e as? JsonPrimitive)?.contentOrNull.orEmpty()
/**
 * A receiver form of jsText so that nullable elements can call it directly.
 */
fun JsonElement?.jsText(): String = jsText(this)

/** Typed text as a number (whole numbers as Long); null when blank or not a number. */
fun String?.jsNum(): Number? = this?.trim()?.toDoubleOrNull()?.let { if (it % 1.0 == 0.0) it.toLong() else it }
/**
 * Examples: " 12 " gives 12L, "12.5" gives 12.5, and "" or "abc" give null. The whole-number test
 * is it % 1.0 == 0.0.
 */
@JvmName("jsNumOf") fun jsNum(s: String?): Number? = s.jsNum()

/** A text input bound to [key] of [form]; typing clears that field's error. */
@Composable
fun FInput(form: Form, key: String, placeholder: String = "", keyboard: KeyboardType = KeyboardType.Text) =
    Input(form.s(key), { form.set(key to it); form.errs -= key }, placeholder = placeholder.ifEmpty { null }, keyboard = keyboard,
        invalid = form.errs[key] != null)

/** A choice bound to [key] of [form]. */
@Composable
fun Choose(form: Form, key: String, placeholder: String, options: List<Pair<String, String>>) =
    Select(form.s(key), options, { form.set(key to it); form.errs -= key }, placeholder)

/** A logo picker: the picked image arrives as a data: URL. */
@Composable
fun LogoInput(url: String?, onPick: (String) -> Unit) {
    val app = LocalApp.current
    // A failure inside imageDataUrl or onPick becomes a danger toast. A generic text is used when
    // the exception has no message.
    val pick = rememberFilePicker { p -> runCatching { onPick(imageDataUrl(p)) }.onFailure { app.toast(it.message ?: "That image couldn't be used.", "danger") } }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The link text changes once a logo exists, whether that is a null or empty url or a set
        // one.
        Avatar(url, "+", 56.dp, true); LinkBtn(if (url.isNullOrEmpty()) "Choose a logo" else "Change the logo") { pick(IMAGE_TYPES) }
    }
}

/** The choices the catalogue gives a company field ("industry", "county"). */
fun companyOptions(meta: List<ResourceDef>, key: String): List<Pair<String, String>> =
    meta.firstOrNull { it.name == "clients" }?.fields?.firstOrNull { it.name == key }?.options.orEmpty().map { it to it }

fun companyBody(clientId: Int, v: JsonObject): JsonObject = v.copyWith("client_id" to clientId)

/** The company fields the schedule step sends. */
val SCHEDULE_KEYS = listOf("work_start", "work_end", "work_days", "pay_frequency", "ot_weekday_rate", "ot_rest_rate",
    "outzone_policy", "client_approves_payroll")

/**
 * The radius is stored as text, the same way a typed value would be.
 */
fun blankSite(): JsonObject = jo("radius_m" to "150")
fun payStepBlank(): JsonObject = jo("kind" to "earning", "taxable" to true)
/**
 * The first role is preselected; the value is null when the list is empty.
 */
fun teamStepBlank(roles: List<String>): JsonObject = jo("role" to roles.firstOrNull())
fun blankEmployee(): JsonObject = jo()

suspend fun addDepartment(app: Ctx, clientId: Int, d: DataState, nameState: MutableState<String>, name: String) {
    // Blank names are ignored. The name is trimmed both in the request and in the success message.
    if (name.isBlank()) return
    if (app.act("${name.trim()} added.") { app.api.post("/v1/r/departments", jo("name" to name.trim(), "tenant_id" to clientId)) }) {
        // The input is cleared and the list reloaded only when the post succeeds, so a failed name
        // stays in the box.
        nameState.value = ""; d.reload()
    }
}

// ── Branch location ──────────────────────────────────────────────────────────

/** The first location fix the device gives within 20 s, or null. */
suspend fun firstFix(context: Context): Fix? {
    // loc is declared outside the try so that finally can stop the locator after a fix, a timeout
    // or a cancellation.
    var loc: Locator? = null
    return try {
        // Gives up after 20 000 ms and returns null rather than throwing.
        withTimeoutOrNull(20_000) {
            // The isActive check drops callbacks that arrive after the first fix or after
            // cancellation, since a continuation may be resumed only once.
            suspendCancellableCoroutine<Fix> { c -> loc = Locator(context) { if (c.isActive) c.resume(it) }.also { it.start() } }
        }
    } finally { loc?.stop() }
}

/** "Use my current location": asks for the location permission; the answer starts the capture. */
fun askForLocation(context: Context, app: Ctx, ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, locating: MutableState<Boolean>) {
    // Further taps are ignored while a capture is already running.
    if (locating.value) return
    // This throwaway Locator with an empty callback exists only to ask whether location is
    // enabled.
    if (!Locator(context) {}.enabled()) { app.toast("Location is off. Turn it on, or paste the coordinates.", "danger"); return }
    // The flag is set before the permission request; the result handler in SitesStep clears it
    // when permission is refused.
    locating.value = true
    ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

/** Fills lat/lng from pasted text such as "-1.286389, 36.817223". */
fun paste(form: Form, text: String) {
    // Matches two signed decimals separated by a comma, a semicolon or a space, with optional
    // spaces around the separator. For example, "-1.286389, 36.817223" gives lat "-1.286389" and
    // lng "36.817223". Text with no match leaves the form unchanged.
    val m = Regex("""(-?\d+(?:\.\d+)?)\s*[,; ]\s*(-?\d+(?:\.\d+)?)""").find(text) ?: return
    form.set("lat" to m.groupValues[1], "lng" to m.groupValues[2])
}

// ── Employees step pieces ────────────────────────────────────────────────────

suspend fun refreshEmployees(app: Ctx, clientId: Int, reloadStatus: () -> Unit, count: MutableIntState) {
    // The count is the number of options the employee lookup returns for the client. The wizard
    // status is reloaded afterwards.
    count.intValue = app.api.get(cq("/v1/lookup/employees", clientId)).o().arr("options").size
    reloadStatus()
}

/** Uploads the picked spreadsheet; rows with problems stop the whole import and are listed. */
fun employeesImportAction(app: Ctx, clientId: Int, file: MutableState<Picked?>, reloadStatus: () -> Unit, count: MutableIntState,
                          problems: MutableState<List<String>>): suspend () -> Unit = {
    try {
        val r = app.api.upload(cq("/v1/setup/employees/import", clientId), mapOf("client_id" to "$clientId"), file.value).o()
        // The server's problem rows replace any earlier list, so a clean result also clears it.
        problems.value = r.strings("problems")
        // Only an import with no problems clears the picked file and recounts; with problems the
        // file stays picked and the rows are listed.
        if (problems.value.isEmpty()) {
            app.toast("${plural(r.int("inserted"), "employee")} imported.")
            file.value = null
            refreshEmployees(app, clientId, reloadStatus, count)
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { app.toast(errorText(e), "danger") }
}

/**
 * Shows the import instructions. The branch names come from the labels of the sites lookup
 * options.
 */
@Composable
fun EmployeesStepBody(sites: DataState, scope: kotlinx.coroutines.CoroutineScope, context: Context, app: Ctx) {
    val names = sites.obj.arr("options").map { it.str("label") }
    NumItem("1.") { Text("One row per person, with the columns staff_no, first_name, last_name, national_id, phone, job_title, basic_salary, hire_date (YYYY-MM-DD) and branch.") }
    // With no branches, the user is told to leave the column empty; otherwise the accepted names
    // are listed.
    NumItem("2.") { Text(if (names.isEmpty()) "Leave branch empty until you add branches." else "Branch is one of: ${names.joinToString(", ")}.") }
    NumItem("3.") { Text("Save it as CSV and pick it below. Nothing is imported while any row has a problem.") }
}

@Composable
fun FilePickBox(name: String?, onClick: () -> Unit) = FieldBox(name ?: "Choose a CSV file…", name == null, "doc", onClick)

/**
 * A numbered instruction line: the bold bullet text, then the content.
 */
@Composable
fun NumItem(bullet: String, content: @Composable () -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { Text(bullet, fontWeight = FontWeight.SemiBold); content() }

// ── Rates and the sample payslip ─────────────────────────────────────────────

/** The statutory rates in force, as the server holds them. */
@Composable
fun RatesInForce(r: JsonObject) = KV {
    // A band with a positive upto shows its upper bound, and a band without one is shown as "above
    // that". For example, upto 24000 at rate 10 reads "up to Ksh …: 10%".
    row("PAYE") { Text(r.arr("paye").joinToString("\n") { b ->
        (if (b.num("upto") > 0) "up to Ksh ${ksh(b.num("upto"))}" else "above that") + ": ${b.str("rate")}%" }) }
    row("Personal relief") { Text("Ksh ${ksh(r.num("personal_relief"))} a month") }
    row("NSSF") { Text("${r.obj("nssf")?.str("rate")}% of pay up to Ksh ${ksh(r.obj("nssf")?.num("uel"))}") }
    row("SHIF") { Text("${r.obj("shif")?.str("rate")}% of gross, at least Ksh ${ksh(r.obj("shif")?.num("min"))}") }
    row("Housing levy") { Text("${r.obj("ahl")?.str("rate")}% of gross") }
}

/** A sample payslip [p] worked out with the rates [r] for [month] (YYYY-MM). */
@Composable
fun SampleSlip(p: JsonObject, r: JsonObject, month: String) = Column(Modifier.fillMaxWidth().boxed().padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Eyebrow("Sample payslip · ${monthName(month)}")
    // The rows follow this fixed order, and only take-home pay is set bold.
    for ((k, l) in listOf("gross" to "Gross pay", "nssf" to "NSSF", "shif" to "SHIF", "ahl" to "Housing levy", "taxable" to "Taxable pay",
        "relief" to "Reliefs", "paye" to "PAYE", "net" to "Take-home pay")) Row(Modifier.fillMaxWidth()) {
        Text(l, Modifier.weight(1f), fontWeight = if (k == "net") FontWeight.SemiBold else FontWeight.Normal)
        Text("Ksh ${ksh(p[k])}", fontWeight = if (k == "net") FontWeight.SemiBold else FontWeight.Normal)
    }
    Small("Rates of ${r.str("in_force")}.")
}

// ── The wizard ───────────────────────────────────────────────────────────────

/** The setup wizard at /setup[?client=]: the provider's own setup, or one company's. */
@Composable
fun SetupWizard(client: Int) {
    val app = LocalApp.current
    val st = rememberData(cq("/v1/setup/status", client), client)
    // The wizard shows a banner on a load error, otherwise a spinner, until the status object
    // arrives.
    val o = st.data as? JsonObject ?: run { if (st.error.isNotEmpty()) Banner(st.error, "danger") else Loading(); return }
    val steps = o.arr("steps")
    // An empty value means the current step follows the server's done flags rather than a user
    // pick.
    val at = remember { mutableStateOf("") }
    // For example, with org done and company not done the current step is "company"; with every
    // step done it is "finish".
    val cur = at.value.ifEmpty { steps.firstOrNull { !it.bool("done") }?.str("key") ?: "finish" }
    Page("Set up ${o.str("name")}", eyebrow = "SETUP", subtitle = "A few steps; each is saved as you go.",
        actions = { Btn("Set up later") { deferSetup(app) } }) {
        Card { SetupWizardSteps(steps, cur, o.bool("complete"), at) }
        SetupWizardBody(cur, o, o.int("client_id"), steps.firstOrNull { it.str("key") == cur }, { s ->
            at.value = if (s != "done") s else steps.getOrNull(steps.indexOfFirst { it.str("key") == cur } + 1)?.str("key") ?: "finish"
            // Reloading the status refreshes the done marks and the completeness shown in the step
            // list.
            st.reload()
        }, st, at)
    }
}

/**
 * Lists the steps with a trailing Finish entry whose done mark is the overall complete flag. Steps
 * not done show their 1-based position, and tapping any row picks that key.
 */
@Composable
fun StepList(steps: List<JsonObject>, cur: String, complete: Boolean, onPick: (String) -> Unit) {
    (steps.map { Triple(it.str("key"), it.str("title"), it.bool("done")) } + Triple("finish", "Finish", complete)).forEachIndexed { i, (k, t, done) ->
        Row(Modifier.fillMaxWidth().background(if (k == cur) Qf.accentSoft else Qf.surface, RoundedCornerShape(6.dp)).clickable { onPick(k) }.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (done) "✓" else "${i + 1}", color = if (done) Qf.ok else Qf.inkFaint, fontWeight = FontWeight.Bold)
            Text(t, color = if (k == cur) Qf.accent else Qf.ink, fontWeight = if (k == cur) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

/** The finish screen: what is left, and the way on. */
@Composable
fun Finish(st: JsonObject, clientId: Int, onGo: (String) -> Unit) {
    val app = LocalApp.current
    // Optional steps are never listed as left, so they don't hold back the "All set" state.
    val left = st.arr("steps").filter { !it.bool("done") && !it.bool("optional") }
    Card(if (left.isEmpty()) "All set" else "Almost there") {
        if (left.isEmpty()) P("${st.str("name")} is ready to run payroll.")
        for (s in left) LinkBtn("Still to do: ${s.str("title")}") { onGo(s.str("key")) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("Go to the dashboard", "primary") { app.go("/dashboard") }
            // The organisation-scope setup offers another company; a company's setup offers its
            // page only to provider staff.
            if (st.str("scope") == "org") Btn("Add a company") { app.go("/setup/new") }
            else if (app.me.isBridge) Btn("Open the company") { app.go("/clients/view/$clientId") }
        }
    }
}

/** One step's body; a step that adds records has a "Continue" on to the next step. */
@Composable
fun StepBody(scope: String, step: JsonObject, clientId: Int, next: suspend (String) -> Unit, onReload: () -> Unit) {
    val app = LocalApp.current
    val key = step.str("key")
    // Only the org, company and schedule steps edit an existing object; the other steps start
    // their forms empty.
    val src = when (key) { "org" -> "/v1/org"; "company", "schedule" -> "/v1/r/clients/$clientId"; else -> null }
    val d = rememberData(src)
    // A step with a source waits for its object before building the form.
    if (src != null && d.data == null) { Loading(); return }
    // Keyed on the loaded data, so the form is rebuilt from the object once it arrives and
    // whenever it is reloaded.
    val f = remember(d.data) { Form(d.data?.o() ?: jo()) { app.toast(it, "danger") } }
    // Steps that add records advance without saving. Form steps use saveNext, which runs their
    // save through saveAndFinish before moving on.
    val cont: @Composable () -> Unit = { Btn("Continue", "primary") { next("done") } }
    val saveNext: @Composable (suspend () -> Unit) -> Unit = { save -> Btn("Save and continue", "primary") { saveAndFinish(save, next, app) } }
    when (key) {
        "org" -> Card {
            FormGrid { OrgStepFields(f) }
            Field("Logo", f.err("logo")) { LogoField(f).Content() }
            Field("Address") { OrgAddressInput(f) }
            saveNext { saveOrgStep(app, f) }
        }
        "company" -> {
            val meta = rememberMeta().orEmpty()
            Card {
                FormGrid(content = CompanyStepFields(f, meta))
                Field("Logo", f.err("logo")) { LogoInput(f.s("logo")) { f.set("logo" to it) } }
                saveNext { saveCompanyStep(f, app, clientId) }
            }
        }
        "schedule" -> Card { FormGrid { ScheduleFields(f, app)() }; saveNext { saveSchedule(f, clientId, app) } }
        "sites" -> { SitesStep(clientId); cont() }
        "departments" -> {
            val rows = rememberData(cq("/v1/r/departments", clientId))
            val name = remember { mutableStateOf("") }
            Card("Departments") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = DepartmentPills(rows.rows))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Input(name.value, { name.value = it }, placeholder = "e.g. Operations") }
                    Btn("Add", onClick = DepartmentsStepAdd(name, app, clientId, rows))
                }
            }
            cont()
        }
        "pay" -> {
            val rows = rememberData(cq("/v1/r/pay-elements", clientId))
            val pf = remember { Form(payStepBlank()) { app.toast(it, "danger") } }
            Card("Your allowances and deductions") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    rows.rows.orEmpty().forEach { Pill(text = "${it.str("name")} · ${it.str("code")}", tone = if (it.str("kind") == "deduction") "warn" else "info") }
                    if (rows.rows.isNullOrEmpty()) Muted("None yet. Basic salary and the statutory deductions are built in.")
                }
                FormGrid { PayStepFields(pf) }
                Btn("Add", "primary") { payStepSave(pf, app, rows, clientId) }
            }
            cont()
        }
        "rates" -> { RatesStep(); cont() }
        "team" -> {
            val bridge = scope == "org"
            // The role choices depend on whether this is the provider's own setup or a company's.
            val roles = if (bridge) listOf("payroll_officer", "bridge_admin", "bridge_finance", "account_manager") else listOf("client_admin", "supervisor")
            val users = rememberData(cq("/v1/users", clientId))
            val tf = remember { Form(teamStepBlank(roles)) { app.toast(it, "danger") } }
            Card("Who works on payroll") {
                // Lists the people already set up: provider users with tenant 0 in the provider's
                // setup, otherwise that client's users. Employees are excluded.
                users.rows.orEmpty().filter { it.int("tenant_id") == (if (bridge) 0 else clientId) && it.str("role") != "employee" }
                    .forEach { Text("${it.str("name")} · ${roleName(it.str("role"))}") }
                TeamStepContent(tf, app, roles, bridge, clientId, users)(this)
            }
            cont()
        }
        "employees" -> {
            val sites = rememberData(cq("/v1/lookup/sites", clientId))
            // The count starts from the step's own count and is later updated by refreshEmployees.
            val count = remember { mutableIntStateOf(step.int("count")) }
            val file = remember { mutableStateOf<Picked?>(null) }
            val problems = remember { mutableStateOf<List<String>>(emptyList()) }
            // Picking a new file clears the problems listed for the previous one.
            val pick = rememberFilePicker { file.value = it; problems.value = emptyList() }
            val ef = remember { Form(blankEmployee()) { app.toast(it, "danger") } }
            Muted("${plural(count.intValue, "employee")} so far.")
            EmployeesStepContent(pick, app, clientId, onReload, sites, rememberCoroutineScope(), LocalContext.current, file, count, problems,
                ef, sites.obj.arr("options"))()
            cont()
        }
        "client" -> NewClientForm({ next("done") }, next)
    }
}

/** The branches step: the company's branches and the form that adds one, with its geofence. */
@Composable
private fun SitesStep(clientId: Int) {
    val app = LocalApp.current
    val context = LocalContext.current
    val sites = rememberData(cq("/v1/r/sites", clientId))
    val form = remember { Form(blankSite()) { app.toast(it, "danger") } }
    val locating = remember { mutableStateOf(false) }
    val pasted = remember { mutableStateOf("") }
    // Either the fine or the coarse grant is enough to start the capture, which runs in app.scope.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) app.scope.launch { CaptureLocation(context, app, "Couldn't get a location fix. Paste the coordinates instead.", form, locating)(this) }
        else { locating.value = false; app.toast("Location permission was refused. Paste the coordinates instead.", "danger") }
    }
    Card("Branches") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each existing branch is shown as a pill, with "None yet." when the list is empty or
            // not loaded.
            sites.rows.orEmpty().forEach { Pill(text = it.str("name"), tone = "info") }
            if (sites.rows.isNullOrEmpty()) Muted("None yet.")
        }
    }
    Card("Add a branch", "Field staff check in within its radius") {
        FormGrid { BranchAddressFields(form)() }
        LocationColumn(context, app, ask, form, locating, pasted)()
        FormGrid { CoordinateFields(form)() }
        Btn("Add branch", "primary", onClick = SaveSiteAction(form, app, sites, clientId))
    }
}

/** The rates step: the rates in force and a sample payslip for a salary the user types. */
@Composable
private fun RatesStep() {
    val app = LocalApp.current
    val rates = rememberData("/v1/setup/rates")
    val r = rates.data as? JsonObject
    // The rates card is built even before the rates load, with r possibly null.
    Card("Rates in force", content = ratesStepCard(r))
    // The sample payslip needs the rates, so nothing further is shown until they load.
    r ?: return
    // The last day of the current month as an ISO date. For a 30-day month it is day 30.
    val monthEnd = LocalDate.now().let { it.withDayOfMonth(it.lengthOfMonth()) }.toString()
    // The sample starts at a gross of 50000, with no insurance, not disabled, and dated the month
    // end.
    val sample = remember { mutableStateOf(Sample("50000", "", false, monthEnd)) }
    val err = remember { mutableStateOf("") }
    var p by remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on the sample, so each change cancels the running effect. The 300 ms delay therefore
    // posts only a value left unchanged for that long.
    LaunchedEffect(sample.value) {
        delay(300)
        val s = sample.value
        try {
            // jsNum sends null for a blank or non-numeric salary or insurance.
            p = app.api.post("/v1/setup/sample", jo("gross" to s.gross.jsNum(), "insurance" to s.insurance.jsNum(), "disabled" to s.disabled, "date" to s.date)).o()
            err.value = ""
        } catch (e: CancellationException) { throw e } catch (e: Exception) { p = null; err.value = errorText(e) }
    }
    // take(7) cuts the date to YYYY-MM for the payslip's month heading.
    Card("What's your pay?", "Type a salary to see the deductions") { RatesStepCardContent(p, r, sample.value.date.take(7), sample, monthEnd, err)(this) }
}

/** The new-company form: company, optional admin user, billing; then the way on. */
@Composable
fun NewClientForm(onSkip: (suspend () -> Unit)?, onNext: suspend (String) -> Unit) {
    val app = LocalApp.current
    // New companies default to per-employee billing.
    val f = remember { Form(jo("billing_model" to "per_employee")) { app.toast(it, "danger") } }
    var withAdmin by remember { mutableStateOf(true) }
    var made by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Once a company is created, the form is replaced by the card that offers to set it up now or
    // later.
    made?.let { m ->
        Card { P("${m.second} is created. Set it up now, or later from its page."); FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(NewClientStepButtons(app, onNext, m)) { Content() } } }
        return
    }
    Card("Company") { FormGrid { CompanyFields(f) } }
    Card("Their admin") {
        // Unticking removes every admin_ key from the values, so typed admin details aren't sent;
        // ticking again shows empty admin fields.
        Check(withAdmin, { on -> withAdmin = on; if (!on) f.v = f.v?.let { v -> JsonObject(v.filterKeys { !it.startsWith("admin_") }) } }, "Create the company's admin user")
        if (withAdmin) FormGrid { AdminFields(f) }
    }
    Card("Billing") { FormGrid { BillingFields(f) } }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(NewClientFormButtons(onSkip, withAdmin, f, app) { id, name -> made = id to name }) { Content() } }
}

/** The new-company page. */
@Composable
fun NewClient() {
    val app = LocalApp.current
    // No skip button is offered here. Whatever key the form passes on, the page goes to /clients
    // and replaces the current route.
    Page("New company", eyebrow = "SETUP", subtitle = "Add a company whose payroll you run.") { NewClientForm(null) { app.replace("/clients") } }
}
