// Part of the HR server stand-in (HrServer.kt; not the real server): payroll runs, documents, statutory returns and M-Pesa payouts.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.math.abs
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/*
 * A run's lines are worked out from each active employee's stored pay (basic salary, allowances, deductions, loan
 * instalments and penalties in force) and the month's register (days worked, overtime) with the rates in force
 * (setup/rates), and compared with the company's previous run. Statuses: draft → calculated → submitted → reviewed →
 * approved → locked → paid; a reviewed run waits for its payroll_run approval, decided under its rule. A payout batch
 * made from a locked run waits for its b2c_release approval; once released, each read of the batch settles the payment
 * sent at the read before (failing it when the employee carries "mpesa_fail") and sends the next, until the batch is
 * "completed". Employees see the lines of locked and paid runs only.
 */

private val OFFICERS = setOf("payroll_officer", "bridge_admin")
private val FINAL = setOf("locked", "paid")
private val FLOW = mapOf("calculate" to setOf("draft", "calculated"), "submit" to setOf("calculated"), "review" to setOf("submitted"),
    "approve" to setOf("reviewed"), "reopen" to setOf("submitted", "reviewed", "approved"), "lock" to setOf("approved"), "mark-paid" to setOf("locked"))
/** Statutory returns: the line fields each one adds up (NITA is a flat levy per employee). */
private val RETURNS = mapOf("P10" to listOf("paye"), "SHIF" to listOf("shif"), "NSSF" to listOf("nssf", "er_nssf_t1", "er_nssf_t2"),
    "AHL" to listOf("ahl", "er_ahl"), "NITA" to emptyList())
private val RETURN_COLS = mapOf("P10" to listOf("kra_pin", "name", "gross", "taxable", "paye"), "SHIF" to listOf("sha_no", "national_id", "name", "gross", "shif"),
    "NSSF" to listOf("nssf_no", "national_id", "name", "gross", "nssf_t1", "nssf_t2", "er_nssf_t1", "er_nssf_t2"),
    "AHL" to listOf("kra_pin", "national_id", "name", "gross", "ahl", "er_ahl"), "NITA" to listOf("staff_no", "name", "nita"))
private val IMPORT_COLS = listOf("staff_no", "basic", "allowances", "overtime", "gross", "paye", "nssf", "shif", "ahl", "other_deductions", "net")

/** Answers the payroll area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.payroll(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? {
    val s = path.split('/')
    val id = s.getOrNull(2)?.toIntOrNull()
    return when {
        path == "payroll/runs" && m == "POST" -> newRun(u, b.i("tenant_id"), b.s("period"), b.s("pay_date"), "regular")
            .also { buildLines(u, it) }.let { runOut(it) }
        path == "payroll/runs/import" && m == "POST" -> importRun(u, b)
        s[0] == "payroll" && s.getOrNull(1) == "runs" && id != null -> {
            val run = one("payroll/runs", id, u)
            when {
                s.size == 3 && m == "GET" -> runOut(run)
                s.size == 5 && s[3] == "export" && m == "GET" -> export(run, s[4])
                s.size == 4 && s[3] == "funding-invoice" && m == "POST" -> fundingInvoice(u, run)
                s.size == 4 && m == "POST" && s[3] in FLOW -> runVerb(u, run, s[3])
                else -> null
            }
        }
        path.matches(Regex("payroll/variances/\\d+/resolve")) && b.s("resolution").isBlank() ->
            throw HttpError(422, "Say why you accept this flag.", listOf("resolution" to "Say why you accept this flag."), "invalid")
        path == "payroll/lines" && m == "GET" && isPinUser(u) ->
            j(mapOf("rows" to filtered(path, u, q).filter { find("payroll/runs", it.i("run_id")).s("status") in FINAL }.map { out(path, it) }))
        path == "payroll/p9" && m == "GET" -> p9(q, u)
        path == "stat/returns" && m == "GET" -> j(mapOf("rows" to filtered("payroll/runs", u, q).filter { it.s("status") in FINAL }.flatMap(::returnsOf)))
        s[0] == "stat" && s.getOrNull(1) == "return" && m == "GET" -> statReturn(s.getOrNull(2).orEmpty(), one("payroll/runs", q["run"]?.toIntOrNull() ?: 0, u))
        path == "stat/filings" && m == "POST" && b.s("reference").isBlank() ->
            throw HttpError(422, "Enter the PRN of the return.", listOf("reference" to "Enter the PRN of the return."), "invalid")
        path == "mpesa/batches/from-run" && m == "POST" -> fromRun(u, b)
        s[0] == "mpesa" && s.getOrNull(1) == "batches" && id != null && s.size == 3 && m == "GET" -> batchOut(one("mpesa/batches", id, u))
        s[0] == "mpesa" && s.getOrNull(1) == "payments" && id != null && s.getOrNull(3) == "retry" && m == "POST" -> retry(u, one("mpesa/payments", id, u))
        s[0] == "approvals" && id == null && s.getOrNull(1)?.toIntOrNull() != null && s.getOrNull(2) == "decide" && m == "POST" ->
            one("approvals", s[1].toInt(), u).let { a -> if (a.s("kind") == "payroll_run") decideRun(u, a, b) else decideRelease(u, a, b) }
        else -> null
    }
}

private fun month(p: String) = runCatching { YearMonth.parse(p).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)) }.getOrDefault(p)
private fun csv(rows: List<Map<String, JsonElement>>, cols: List<String>) =
    (listOf(cols.joinToString(",")) + rows.map { r -> cols.joinToString(",") { r.s(it) } }).joinToString("\n")

private fun HrServer.linesOf(run: Row) = lists.getValue("payroll/lines").filter { it.i("run_id") == run.i("id") }
private fun HrServer.nita() = objects["payroll/rates"].d("nita")

private fun HrServer.runOut(run: Row): JsonElement = JsonObject(out("payroll/runs", run) + mapOf(
    "lines" to j(linesOf(run).map { out("payroll/lines", it) }),
    "flags" to j(lists.getValue("payroll/variances").filter { it.i("run_id") == run.i("id") }),
    "client_approves_payroll" to j(find("r/clients", run.i("tenant_id")).b("client_approves_payroll")),
    "funding" to j(lists.getValue("billing/invoices").firstOrNull { it.i("run_id") == run.i("id") }?.let { out("billing/invoices", it) }),
    "rates" to j(objects["payroll/rates"])))

private fun HrServer.newRun(u: Row, tenant: Int, period: String, payDate: String, kind: String): Row {
    if (u.s("role") !in OFFICERS) throw forbidden()
    val errs = listOfNotNull(("tenant_id" to "Choose a company.").takeIf { find("r/clients", tenant) == null },
        ("period" to "Enter the month as YYYY-MM.").takeIf { runCatching { YearMonth.parse(period) }.isFailure })
    if (errs.isNotEmpty()) throw HttpError(422, errs.first().second, errs, "invalid")
    return add(lists.getValue("payroll/runs"), mapOf("tenant_id" to tenant, "kind" to kind, "period" to period, "status" to "draft",
        "pay_date" to payDate.ifBlank { YearMonth.parse(period).atEndOfMonth().toString() }))
}

/** A line for employee [e] with the pay figures [f], its payslip items (each allowance by name) and the employee's payment details. */
private fun HrServer.addLine(run: Row, e: Row, f: Map<String, JsonElement>, allowances: List<Pair<String, Double>> = listOf("Allowances" to f.d("allowances"))) {
    val items = listOf(Triple("earning", "Basic salary", f.d("basic"))) + allowances.map { Triple("earning", it.first, it.second) } + listOf(
        Triple("earning", "Overtime", f.d("overtime")), Triple("deduction", "PAYE", f.d("paye")), Triple("deduction", "NSSF", f.d("nssf")),
        Triple("deduction", "SHIF", f.d("shif")), Triple("deduction", "Housing levy", f.d("ahl")), Triple("deduction", "Other deductions", f.d("other_ded")),
        Triple("employer", "Employer NSSF", f.d("er_nssf_t1") + f.d("er_nssf_t2")), Triple("employer", "Employer housing levy", f.d("er_ahl")))
    add(lists.getValue("payroll/lines"), mapOf("run_id" to run.i("id"), "tenant_id" to run.i("tenant_id"), "employee_id" to e.i("id"),
        "name" to title("r/employees", e), "staff_no" to e.s("staff_no"), "period" to run.s("period"), "run_status" to run.s("status"),
        "pay_status" to "pending", "payout_method" to e.s("payout_method"), "phone" to e.s("mpesa_phone"), "bank_account" to e.s("bank_account"),
        "statutory" to f.d("nssf") + f.d("shif") + f.d("ahl"),
        "items" to items.filter { it.third != 0.0 }.map { mapOf("kind" to it.first, "name" to it.second, "amount" to it.third) }) + f)
}

private fun HrServer.totals(run: Row) {
    val lines = linesOf(run)
    run["employees"] = j(lines.size); run["gross"] = j(lines.sumOf { it.d("gross") }); run["net"] = j(lines.sumOf { it.d("net") })
}

/** Pay worked out with the rates in force (setup/rates): NSSF tiers and housing levy (both matched by the employer), SHIF,
 *  pay taxable after [exempt] and those deductions, PAYE on the bands less personal and insurance relief. */
internal fun HrServer.pay(gross: Double, exempt: Double = 0.0, insurance: Double = 0.0, disabled: Boolean = false): Map<String, Double> {
    val r = objects.getValue("setup/rates")
    fun rate(k: String) = r.obj(k).d("rate") / 100
    val nssf = r.obj("nssf")
    val t1 = rate("nssf") * minOf(gross, nssf.d("lel"))
    val t2 = rate("nssf") * (minOf(gross, nssf.d("uel")) - nssf.d("lel")).coerceAtLeast(0.0)
    val shif = maxOf(rate("shif") * gross, r.obj("shif").d("min"))
    val ahl = rate("ahl") * gross
    val taxable = (gross - exempt - t1 - t2 - shif - ahl - if (disabled) r.d("disability_exempt") else 0.0).coerceAtLeast(0.0)
    var low = 0.0; var tax = 0.0
    for (band in r.arr("paye")) { val top = band.s("upto").toDoubleOrNull() ?: Double.MAX_VALUE; if (taxable > low) tax += (minOf(taxable, top) - low) * band.d("rate") / 100; low = top }
    val relief = minOf(tax, r.d("personal_relief"))
    val ins = minOf(tax - relief, insurance * r.d("insurance_relief_rate") / 100, r.d("insurance_relief_max"))
    val paye = tax - relief - ins
    return mapOf("gross" to gross, "nssf" to t1 + t2, "nssf_t1" to t1, "nssf_t2" to t2, "er_nssf_t1" to t1, "er_nssf_t2" to t2, "shif" to shif,
        "ahl" to ahl, "er_ahl" to ahl, "taxable" to taxable, "tax" to tax, "relief" to relief, "ins_relief" to ins, "paye" to paye,
        "net" to gross - t1 - t2 - shif - ahl - paye).mapValues { round2(it.value) }
}

/** (Re)builds a run's lines from the stored pay of the company's active employees and the month's register (days worked, overtime at the
 *  company's rates times the hourly rate: basic pay over the month's scheduled hours, the working day × working days a week × 52 ÷ 12); the run is then "calculated". */
private fun HrServer.buildLines(u: Row, run: Row) {
    lists.getValue("payroll/lines").removeIf { it.i("run_id") == run.i("id") }
    run["status"] = j("calculated")
    val ym = YearMonth.parse(run.s("period"))
    val (start, end) = ym.atDay(1).toString() to ym.atEndOfMonth().toString()
    fun inForce(key: String, e: Row) = lists.getValue(key).filter { it.i("employee_id") == e.i("id") && it.s("from") <= end && it.s("to").let { t -> t.isEmpty() || t >= start } }
    fun sum(rows: List<Row>, k: String) = rows.sumOf { it.d(k) }
    val c = find("r/clients", run.i("tenant_id"))
    val reg = register(u, mapOf("client" to run.s("tenant_id")), month = ym).associateBy { it.i("employee_id") }
    val scheduled = if (c.s("work_start").isEmpty() || c.s("work_end").isEmpty()) 0.0 else (mins(c.s("work_end")) - mins(c.s("work_start"))) / 60.0 * workDays(c) * 52 / 12
    lists.getValue("r/employees").filter { it.i("tenant_id") == run.i("tenant_id") && it.s("status") == "active" && it.s("archived_at").isEmpty() }.forEach { e ->
        val allowances = inForce("r/allowances", e)
        val basic = e.d("basic_salary")
        if (basic + sum(allowances, "amount") <= 0) return@forEach
        val exempt = sum(allowances.filter { find("r/pay-elements", it.i("pay_element_id"))?.b("taxable") == false }, "amount")
        val other = sum(inForce("r/deductions", e), "amount") +
            sum(lists.getValue("r/loans").filter { it.i("employee_id") == e.i("id") && it.s("status") in setOf("approved", "open") }, "installment") +
            sum(lists.getValue("r/penalties").filter { it.i("employee_id") == e.i("id") && it.s("status") == "approved" && it.s("date").startsWith(run.s("period")) }, "amount")
        val r = reg[e.i("id")]
        val overtime = if (scheduled <= 0) 0.0 else round2(basic / scheduled * (r.d("ot_weekday_hours") * c.d("ot_weekday_rate") + r.d("ot_rest_hours") * c.d("ot_rest_rate")))
        val p = pay(basic + sum(allowances, "amount") + overtime, exempt)
        addLine(run, e, j(p + mapOf("basic" to basic, "allowances" to sum(allowances, "amount"), "overtime" to overtime, "other_ded" to other,
            "net" to p.getValue("net") - other, "days_worked" to r?.get("days_worked"))).jsonObject,
            allowances.map { (find("r/pay-elements", it.i("pay_element_id")).s("name").ifEmpty { "Allowance" }) to it.d("amount") })
    }
    totals(run)
    flag(run)
}

/** Compares each line with the same employee's line in the company's previous run: net pay changed by more than 20 % blocks,
 *  an allowance not on the previous line is noted (after an import, whose lines hold one "Allowances" item, the amount by which the allowances
 *  add up to more). Unresolved flags are replaced; an accepted one is not raised again. */
private fun HrServer.flag(run: Row) {
    val flags = lists.getValue("payroll/variances")
    flags.removeIf { it.i("run_id") == run.i("id") && !it.b("resolved") }
    val prev = lists.getValue("payroll/runs").filter { it.i("tenant_id") == run.i("tenant_id") && it.s("period") < run.s("period") }.maxByOrNull { it.s("period") } ?: return
    val before = linesOf(prev).associateBy { it.i("employee_id") }
    for (l in linesOf(run)) {
        val p = before[l.i("employee_id")] ?: continue
        fun raise(code: String, severity: String, msg: String) {
            if (flags.none { it.i("run_id") == run.i("id") && it.i("employee_id") == l.i("employee_id") && it.s("code") == code })
                add(flags, mapOf("run_id" to run.i("id"), "tenant_id" to run.i("tenant_id"), "employee_id" to l.i("employee_id"), "name" to l.s("name"),
                    "code" to code, "severity" to severity, "message" to msg, "resolved" to false, "resolution" to ""))
        }
        val change = if (p.d("net") > 0) (l.d("net") - p.d("net")) / p.d("net") * 100 else 0.0
        if (abs(change) > 20) raise("net_change", "block", "Net pay is %.0f%% ${if (change > 0) "higher" else "lower"} than last month.".format(abs(change)))
        val had = p.arr("items").map { it.s("name") }
        val new = l.arr("items").filter { it.s("kind") == "earning" && it.s("name") !in had + listOf("Basic salary", "Overtime") }.map { it.d("amount") }
        (if (prev.s("kind") != "import") new else listOf(l.d("allowances") - p.d("allowances")).filter { it > 0 })
            .forEach { raise("new_allowance", "info", "An allowance of Ksh %,.0f is new this month.".format(it)) }
    }
}

private fun HrServer.importRun(u: Row, b: JsonObject): JsonElement {
    val rows = b.s("file").lines().filter { it.isNotBlank() }.map { l -> l.split(',').map { it.trim() } }
    val head = rows.firstOrNull().orEmpty()
    (IMPORT_COLS - head.toSet()).takeIf { it.isNotEmpty() }?.let { throw HttpError(422, "The file has no column ${it.joinToString(", ")}.", code = "invalid") }
    val tenant = b.s("tenant_id").toIntOrNull() ?: 0
    val lines = rows.drop(1).mapIndexed { i, r ->
        val v = head.zip(r).toMap()
        val e = lists.getValue("r/employees").firstOrNull { it.i("tenant_id") == tenant && it.s("staff_no") == v["staff_no"] }
            ?: throw HttpError(422, "Line ${i + 2}: no employee with staff number ${v["staff_no"]} at this company.", code = "invalid")
        e to IMPORT_COLS.drop(1).associate { (if (it == "other_deductions") "other_ded" else it) to j(v[it]?.toDoubleOrNull() ?: 0.0) }
    }
    val run = newRun(u, tenant, b.s("period"), "", "import")
    run["status"] = j("calculated")
    // What the file leaves out (taxable pay, NSSF tiers, the employer's shares) is worked out from its gross.
    lines.forEach { (e, f) -> addLine(run, e, j(pay(f.d("gross"))).jsonObject + f) }
    totals(run)
    flag(run)
    return runOut(run)
}

/** The run's payroll_run request still waiting in Approvals. */
private fun HrServer.waiting(run: Row) = lists.getValue("approvals").filter { it.s("kind") == "payroll_run" && it.i("entity_id") == run.i("id") && it.s("status") == "pending" }

private fun HrServer.runVerb(u: Row, run: Row, verb: String): JsonElement {
    val role = u.s("role")
    val may = if (verb == "approve") role == "bridge_admin" || (role == "client_admin" && u.i("tenant_id") == run.i("tenant_id")) ||
        (role == "payroll_officer" && !find("r/clients", run.i("tenant_id")).b("client_approves_payroll")) else role in OFFICERS
    if (!may) throw forbidden()
    if (run.s("status") !in FLOW.getValue(verb)) throw HttpError(409, "A run that is ${run.s("status")} can't take \"$verb\".", code = "conflict")
    if (verb == "calculate" && run.s("kind") == "import") throw HttpError(409, "An imported payroll can't be recalculated.", code = "conflict")
    if (verb in setOf("submit", "review") && lists.getValue("payroll/variances").any { it.i("run_id") == run.i("id") && it.s("severity") == "block" && !it.b("resolved") })
        throw HttpError(409, "Clear the flags first.", code = "flags_open")
    if (verb == "approve" && ruleOf("payroll_run")?.b("allow_self") == false && run.i("submitted_by") == u.i("id"))
        throw HttpError(409, "You submitted this payroll, so someone else must approve it.", code = "self_check")
    if (verb == "calculate") buildLines(u, run)
    // Approving decides the run's request in Approvals under the payroll_run rule: while it waits for a second checker, the run stays reviewed.
    if (verb == "approve") waiting(run).firstOrNull()?.let { a -> decide(u, a, JsonObject(emptyMap())); if (a.s("status") == "pending") return runOut(run) }
    applyVerb(u, "payroll/runs", run, verb, JsonObject(emptyMap()))
    if (verb == "submit") run["submitted_by"] = j(u.i("id"))
    // Marked reviewed, the run waits in Approvals (raised by its submitter); reopening it withdraws that request.
    if (verb == "review") raiseApproval(find("users", run.i("submitted_by")) ?: u, "payroll_run", run,
        "Payroll ${find("r/clients", run.i("tenant_id")).s("name")} ${month(run.s("period"))}, ${linesOf(run).size} people", run["net"])
    if (verb == "reopen") waiting(run).forEach { it["status"] = j("withdrawn"); it["decided_by_name"] = j(u.s("name")); it["decided_at"] = j(stamp()) }
    linesOf(run).forEach { it["run_status"] = run["status"]!!; if (verb == "mark-paid" && it.s("payout_method") != "mpesa") it["pay_status"] = j("paid") }
    return runOut(run)
}

private fun HrServer.fundingInvoice(u: Row, run: Row): JsonElement {
    if (u.s("role") !in setOf("bridge_admin", "bridge_finance")) throw forbidden()
    if (run.s("status") !in setOf("approved") + FINAL) throw HttpError(409, "Only an approved payroll can be invoiced.", code = "conflict")
    val list = lists.getValue("billing/invoices")
    list.firstOrNull { it.i("run_id") == run.i("id") }?.let {
        return j(mapOf("created" to emptyList<Any>(), "notes" to emptyList<Any>(), "skipped" to listOf("the run already has invoice ${it.s("number")}")))
    }
    val lines = linesOf(run)
    val gross = lines.sumOf { it.d("gross") }
    val employer = lines.sumOf { it.d("er_nssf_t1") + it.d("er_nssf_t2") + it.d("er_ahl") } + nita() * lines.size
    val client = find("r/clients", run.i("tenant_id"))
    val inv = add(list, mapOf("tenant_id" to run.i("tenant_id"), "client_id" to run.i("tenant_id"), "run_id" to run.i("id"), "kind" to "funding",
        "number" to "INV-${run.s("period").take(4)}-F${run.i("id")}", "period" to run.s("period"), "issue_date" to day(), "due_date" to run.s("pay_date"),
        "subtotal" to gross + employer, "vat" to 0, "total" to gross + employer, "paid" to 0, "balance" to gross + employer, "credited" to 0,
        "staff_costs" to gross + employer, "fee_amount" to 0, "status" to "draft", "etims_status" to "",
        "lines" to listOf(mapOf("description" to "Gross pay, ${client.s("name")} ${month(run.s("period"))}", "qty" to 1, "unit_price" to gross, "vat" to 0, "amount" to gross),
            mapOf("description" to "Employer's NSSF, housing levy and NITA", "qty" to 1, "unit_price" to employer, "vat" to 0, "amount" to employer))))
    return j(mapOf("created" to listOf(out("billing/invoices", inv)), "skipped" to emptyList<Any>(),
        "notes" to listOf("${inv.s("number")} for Ksh ${"%,.2f".format(gross + employer)} is a draft: issue it from Invoices.")))
}

private fun HrServer.export(run: Row, kind: String): JsonElement {
    val lines = linesOf(run)
    val payments = lists.getValue("mpesa/payments")
    val (rows, cols) = when (kind) {
        "employee_summary" -> lines to listOf("staff_no", "name", "gross", "paye", "nssf", "shif", "ahl", "other_ded", "net")
        "summary" -> lines to listOf("staff_no", "name", "days_worked", "basic", "allowances", "overtime", "gross", "paye", "nssf", "shif", "ahl", "other_ded", "net")
        "bank", "bank-file" -> lines.filter { it.s("payout_method") != "mpesa" } to listOf("staff_no", "name", "bank_account", "net")
        "mpesa" -> lines.filter { it.s("payout_method") == "mpesa" }.map { l -> l + ("receipt" to j(payments.lastOrNull { it.i("pay_line_id") == l.i("id") }.s("receipt"))) } to
            listOf("staff_no", "name", "phone", "net", "receipt")
        else -> throw notFound("GET", "/v1/payroll/runs/${run.i("id")}/export/$kind")
    }
    return file("$kind-${find("r/clients", run.i("tenant_id")).s("name")}-${run.s("period")}.csv", csv(rows, cols))
}

private fun HrServer.statReturn(kind: String, run: Row): JsonElement {
    val cols = RETURN_COLS[kind] ?: throw notFound("GET", "/v1/stat/return/$kind")
    val rows = linesOf(run).map { l -> find("r/employees", l.i("employee_id")).orEmpty() + l + ("nita" to j(nita())) }
    return file("$kind-${find("r/clients", run.i("tenant_id")).s("name")}-${run.s("period")}.csv", csv(rows, cols))
}

/** The five returns of a final run: amount due by the 9th of the next month, and the PRN once filed. */
private fun HrServer.returnsOf(run: Row): List<Map<String, Any?>> {
    val lines = linesOf(run)
    return RETURNS.map { (kind, fields) ->
        val filed = lists.getValue("stat/filings").lastOrNull { it.i("run_id") == run.i("id") && it.s("kind") == kind }
        mapOf("run_id" to run.i("id"), "tenant_id" to run.i("tenant_id"), "client_name" to find("r/clients", run.i("tenant_id")).s("name"),
            "period" to run.s("period"), "kind" to kind, "due" to YearMonth.parse(run.s("period")).plusMonths(1).atDay(9).toString(),
            "amount" to if (kind == "NITA") nita() * lines.size else lines.sumOf { l -> fields.sumOf { l.d(it) } },
            "reference" to filed.s("reference"), "filed_at" to filed.s("created_at"))
    }
}

/** P9A cards of a final run's employees (`run`) or of one employee's year (`employee`, `year`). */
private fun HrServer.p9(q: Map<String, String>, u: Row): JsonElement {
    val run = q["run"]?.let { one("payroll/runs", it.toIntOrNull() ?: 0, u) }
    val emps = run?.let { r -> linesOf(r).map { it.i("employee_id") } } ?: listOf(one("r/employees", q["employee"]?.toIntOrNull() ?: 0, u).i("id"))
    val final = lists.getValue("payroll/lines").filter { find("payroll/runs", it.i("run_id")).s("status") in FINAL }
    val year = run?.s("period")?.take(4) ?: q["year"].orEmpty().ifBlank { final.filter { it.i("employee_id") == emps[0] }.maxOfOrNull { it.s("period") }?.take(4) ?: day().take(4) }
    return j(mapOf("year" to year, "cards" to emps.map { id ->
        val e = find("r/employees", id)
        val c = find("r/clients", e.i("tenant_id"))
        mapOf("employee_id" to id, "name" to title("r/employees", e!!), "staff_no" to e.s("staff_no"), "kra_pin" to e.s("kra_pin"),
            "client_name" to c.s("name"), "employer_pin" to c.s("kra_pin"),
            "rows" to final.filter { it.i("employee_id") == id && it.s("period").startsWith(year) }.sortedBy { it.s("period") })
    }))
}

private fun HrServer.fromRun(u: Row, b: JsonObject): JsonElement {
    val run = one("payroll/runs", b.i("run_id"), u)
    if (u.s("role") !in OFFICERS) throw forbidden()
    if (run.s("status") != "locked") throw HttpError(409, "Only a locked payroll can be paid.", code = "conflict")
    val batches = lists.getValue("mpesa/batches")
    if (batches.any { it.i("run_id") == run.i("id") && it.s("status") != "rejected" }) throw HttpError(409, "This payroll already has a payout batch.", code = "conflict")
    val client = find("r/clients", run.i("tenant_id"))
    val unfunded = lists.getValue("billing/invoices").any { it.i("run_id") == run.i("id") && it.s("status") in setOf("draft", "issued", "partial") }
    if (unfunded && (u.s("role") != "bridge_admin" || b.s("override_reason").isBlank()))
        throw HttpError(409, "${client.s("name")} has not paid the funding for this payroll yet.", code = "unfunded")
    val lines = linesOf(run).filter { it.s("payout_method") == "mpesa" }
    if (lines.isEmpty()) throw HttpError(409, "No one on this payroll is paid by M-Pesa.", code = "conflict")
    val total = lines.sumOf { it.d("net") }
    val batch = add(batches, mapOf("tenant_id" to run.i("tenant_id"), "run_id" to run.i("id"), "kind" to "payroll", "title" to "Salaries ${month(run.s("period"))}",
        "purpose" to "Payroll", "month" to run.s("period"), "total" to total, "count" to lines.size, "status" to "prepared",
        "prepared_by" to u.i("id"), "prepared_by_name" to u.s("name"), "override_reason" to b.s("override_reason")))
    lines.forEach { l ->
        add(lists.getValue("mpesa/payments"), mapOf("batch_id" to batch.i("id"), "tenant_id" to l.i("tenant_id"), "pay_line_id" to l.i("id"),
            "employee_id" to l.i("employee_id"), "name" to l.s("name"), "beneficiary" to l.s("name"), "phone" to l.s("phone"), "destination" to l.s("phone"),
            "kind" to "salary", "amount" to l.d("net"), "status" to "pending", "receipt" to "", "result_desc" to "",
            "fail" to find("r/employees", l.i("employee_id")).s("mpesa_fail")))
    }
    raiseApproval(u, "b2c_release", batch, "M-Pesa payout: ${batch.s("title")}, ${client.s("name")}, ${lines.size} people", total)
    return out("mpesa/batches", batch)
}

private fun HrServer.paymentsOf(batch: Row) = lists.getValue("mpesa/payments").filter { it.i("batch_id") == batch.i("id") }

private fun HrServer.batchOut(batch: Row): JsonElement {
    if (batch.s("status") == "released") {
        val ps = paymentsOf(batch)
        ps.filter { it.s("status") == "sent" }.forEach { p ->
            val fail = p.s("fail")
            p["status"] = j(if (fail.isEmpty()) "paid" else "failed")
            p["receipt"] = j(if (fail.isEmpty()) "SIM%07d".format(p.i("id")) else "")
            p["result_desc"] = j(fail.ifEmpty { "The service request is processed successfully." })
        }
        ps.firstOrNull { it.s("status") == "pending" }?.set("status", j("sent"))
        if (ps.none { it.s("status") in setOf("pending", "sent") }) batch["status"] = j("completed")
    }
    val payments = paymentsOf(batch).map { out("mpesa/payments", it) }
    return j(mapOf("batch" to out("mpesa/batches", batch), "payments" to payments, "payouts" to payments))
}

/** Deciding a b2c_release approval releases (or stops) its batch; only the checker roles of its rule may, and never its maker. */
private fun HrServer.decideRelease(u: Row, a: Row, b: JsonObject): JsonElement? {
    if (a.s("kind") != "b2c_release") return null
    if (u.s("role") !in (ruleOf("b2c_release")?.strings("checker_roles") ?: emptyList())) throw forbidden()
    val res = applyVerb(u, "approvals", a, "decide", b)
    val batch = find("mpesa/batches", a.i("entity_id")) ?: return res
    if (a.s("status") == "approved") {
        batch["status"] = j("released"); batch["released_by_name"] = j(u.s("name")); batch["released_at"] = j(stamp())
    } else if (a.s("status") == "rejected") batch["status"] = j("rejected")
    return res
}

/** A payroll_run approval is decided under its rule like every request; its run is approved once the request is final, and a rejection reopens it. */
private fun HrServer.decideRun(u: Row, a: Row, b: JsonObject): JsonElement {
    val run = one("payroll/runs", a.i("entity_id"), u)
    val res = decide(u, a, b)
    when (a.s("status")) {
        "approved" -> applyVerb(u, "payroll/runs", run, "approve", JsonObject(emptyMap()))
        "rejected" -> run["status"] = j("calculated")
    }
    linesOf(run).forEach { it["run_status"] = run["status"]!! }
    return res
}

private fun HrServer.retry(u: Row, p: Row): JsonElement {
    if (u.i("tenant_id") != 0) throw forbidden()
    if (p.s("status") != "failed") throw HttpError(409, "Only a failed payment can be sent again.", code = "conflict")
    p["status"] = j("pending"); p["result_desc"] = j(""); p["fail"] = j("")
    find("mpesa/batches", p.i("batch_id"))?.set("status", j("released"))
    return out("mpesa/payments", p)
}
