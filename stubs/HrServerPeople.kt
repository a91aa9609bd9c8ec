// Part of the HR server stand-in (HrServer.kt; not the real server): approvals and their rules, leave administration and balances, attendance
// (the register and balances are worked out when read, from stored punches, check-ins, corrections, accruals and approved leave) and the field check-in review.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

/** Answers the people area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.people(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? {
    val t = target(path)
    return when {
        path == "approvals" && m == "GET" -> approvals(u, q)
        t.key == "approvals" && t.rest == "decide" && m == "POST" -> decide(u, one("approvals", t.id!!, u), b)
        path == "approval-rules" && m == "GET" -> j(mapOf("rows" to lists.getValue("approval-rules").map { r ->
            r + ("pending" to j(visible("approvals", u).count { it.s("kind") == r.s("kind") && it.s("status") == "pending" })) }))
        t.key == "approval-rules" && m == "PUT" -> { checkRule(u, b); generic(m, path, q, b, u) }
        path == "leave/accrue" && m == "POST" -> accrue(u, b)
        path == "leave/balances" && m == "GET" -> j(mapOf("rows" to leaveBalances(u, q).map { out(path, it) }))
        path == "attendance/register" && m == "GET" -> j(mapOf("rows" to register(u, q).map { out(path, it) }))
        path == "attendance/corrections" && m == "POST" -> generic(m, path, q, correction(u, b), u)
        path == "attendance/import" && m == "POST" -> importLog(u, b)
        path == "field/checkins" && m == "GET" -> checkins(u, q)
        else -> null
    }
}

/** The list a request of each kind is about, for its decision to reach it. */
private val SUBJECTS = mapOf("leave" to "leave/requests", "att_correction" to "attendance/corrections", "checkin_review" to "field/checkin",
    "loan" to "payroll/loan-requests", "credit_note" to "billing/credit-notes")

internal fun HrServer.ruleOf(kind: String): Row? = lists["approval-rules"]?.firstOrNull { it.s("kind") == kind }

private fun HrServer.roleNames(codes: List<String>) = codes.joinToString(" or ") { c -> roles.firstOrNull { it.s("code") == c }?.s("name") ?: c }

private fun invalid(field: String, msg: String) = HttpError(422, msg, listOf(field to msg), "invalid")

/** Approvals by status ("mine": the ones [u] raised), waiting ones first, each showing the sign-off its rule asks for now. */
private fun HrServer.approvals(u: Row, q: Map<String, String>): JsonElement {
    val mine = q["status"] == "mine"
    val rows = filtered("approvals", u, if (mine) q - "status" else q).filter { !mine || it.i("maker_id") == u.i("id") }
        .sortedWith(compareBy<Row> { it.s("status") != "pending" }.thenByDescending { it.i("id") })
    return j(mapOf("rows" to rows.map { a ->
        val r = ruleOf(a.s("kind")) ?: return@map out("approvals", a)
        out("approvals", a) + mapOf("levels" to r.getValue("levels"), "allow_self" to r.getValue("allow_self"),
            "checkers" to JsonPrimitive(r.strings("checker_roles").joinToString(", ")))
    }))
}

/** A check under the request's rule: a checker role, never the first checker twice, a reason to reject; the final one settles the request. */
internal fun HrServer.decide(u: Row, a: Row, b: JsonObject): JsonElement {
    val rule = ruleOf(a.s("kind"))
    if (b["approve"]?.s() == "false" && b.s("reason").isBlank()) throw invalid("reason", "A reason is required.")
    if (rule != null && u.s("role") !in rule.strings("checker_roles"))
        throw HttpError(403, "Only ${roleNames(rule.strings("checker_roles"))} may check this request.", code = "forbidden")
    if (a.s("status") == "pending" && a.i("level1_by") == u.i("id"))
        throw HttpError(403, "You made the first check. A second, different checker must sign off.", code = "forbidden")
    rule?.let { a["levels"] = it.getValue("levels"); a["allow_self"] = it.getValue("allow_self") }
    val res = applyVerb(u, "approvals", a, "decide", b)
    if (a.s("status") != "pending") settle(a)
    return res
}

/** What a decided request does to the record it is about. */
private fun HrServer.settle(a: Row) {
    val key = SUBJECTS[a.s("kind")] ?: return
    val row = find(key, a.i("entity_id")) ?: return
    val yes = a.s("status") == "approved"
    row["status"] = JsonPrimitive(if (yes) "approved" else "rejected")
    row["decided_by_name"] = a.getValue("decided_by_name")
    if (!yes) { row["reject_reason"] = a.getValue("reason"); return }
    // Approved leave and corrections reach the balances and the register when those are read.
    when (key) {
        "billing/credit-notes" -> creditApproved(row)
    }
}

/** A pending approval of [kind] about [row], raised by [u]. Other areas call it for the requests they store. */
internal fun HrServer.raiseApproval(u: Row, kind: String, row: Row, summary: String, n: Any?) {
    add(lists.getValue("approvals"), mapOf("kind" to kind, "entity_id" to row.i("id"), "summary" to summary, "maker_id" to u.i("id"),
        "maker_name" to u.s("name"), "tenant_id" to row.i("tenant_id"), "n" to n, "status" to "pending",
        "levels" to (ruleOf(kind)?.i("levels") ?: 1), "level1_by" to null, "level1_by_name" to "", "decided_by_name" to "", "reason" to ""))
}

/** Raises the approval a newly stored request needs (create() calls it for every new row). */
internal fun HrServer.raised(u: Row, key: String, r: Row) {
    val who = find("r/employees", r.i("employee_id"))?.let { title("r/employees", it) } ?: u.s("name")
    fun ksh(k: String) = "Ksh " + "%,.0f".format(r.d(k))
    when {
        key == "leave/requests" -> raiseApproval(u, "leave", r, "$who: ${r.s("leave_type")}, ${r.s("days")} days", r["days"])
        key == "attendance/corrections" -> raiseApproval(u, "att_correction", r, "$who: ${r.s("day")} ${r.s("time_in")}–${r.s("time_out")}", null)
        key == "payroll/loan-requests" -> raiseApproval(u, "loan", r, "$who: salary ${r.s("kind")} ${ksh("amount")}", r["amount"])
        key == "billing/credit-notes" -> raiseApproval(u, "credit_note", r, "Credit note ${ksh("amount")}: ${r.s("reason")}", r["amount"])
        key == "field/checkin" && r.s("in_zone") == "false" ->
            raiseApproval(u, "checkin_review", r, "$who: check-in ${r.s("distance_m").toDoubleOrNull()?.toInt() ?: 0} m from the branch", r["distance_m"])
    }
}

private fun HrServer.checkRule(u: Row, b: JsonObject) {
    if (!granted(u, "PLATFORM.rules:edit")) throw forbidden()
    val known = roles.map { it.s("code") }
    val codes = b.strings("checker_roles")
    if (codes.isEmpty()) throw invalid("checker_roles", "Choose at least one role that may check.")
    codes.firstOrNull { it !in known }?.let { throw invalid("checker_roles", "There is no role \"$it\".") }
    if (b.i("levels") !in 1..2) throw invalid("levels", "Sign-off is one or two checkers.")
}

private fun ymd(s: String): LocalDate? = runCatching { LocalDate.parse(s) }.getOrNull()

/** Adds this month to the months of leave each of the company's staff has accrued, once per month. */
private fun HrServer.accrue(u: Row, b: JsonObject): JsonElement {
    if (!granted(u, "PEOPLE.leave:edit")) throw forbidden()
    val period = b.s("period")
    if (!period.matches(Regex("\\d{4}-\\d{2}"))) throw invalid("period", "Give the month as YYYY-MM.")
    val store = lists.getValue("leave/balances")
    val rows = staff(u, mapOf("client" to b.s("tenant_id"))).map { e -> store.firstOrNull { it.i("employee_id") == e.i("id") }
        ?: add(store, mapOf("tenant_id" to e.i("tenant_id"), "employee_id" to e.i("id"), "accrued" to emptyList<String>())) }
    if (rows.any { period in it.strings("accrued") }) throw HttpError(409, "Leave for $period was already added.", code = "conflict")
    rows.forEach { it["accrued"] = j(it.strings("accrued") + period) }
    return j(mapOf("employees" to rows.size, "period" to period))
}

/** The employees a register or balance read is about: of `client`, or the one `employee` (a field employee reads only their own). */
private fun HrServer.staff(u: Row, q: Map<String, String>) = filtered("r/employees", u,
    mapOf("client" to q["client"].orEmpty(), "f.id" to if (isPinUser(u)) u.s("employee_id") else q["employee"].orEmpty()))

/** Each employee's days of every leave type that gives some: a twelfth of its days per year for each month accrued, less approved leave. */
internal fun HrServer.leaveBalances(u: Row, q: Map<String, String>): List<Row> {
    val types = lists.getValue("r/leave-types").filter { it.d("days_per_year") > 0 }
    return staff(u, q).map { e ->
        val months = lists.getValue("leave/balances").firstOrNull { it.i("employee_id") == e.i("id") }.strings("accrued").size
        val approved = lists.getValue("leave/requests").filter { it.i("employee_id") == e.i("id") && it.s("status") == "approved" }
        LinkedHashMap(j(mapOf("id" to e.i("id"), "tenant_id" to e.i("tenant_id"), "employee_id" to e.i("id"), "name" to title("r/employees", e),
            "staff_no" to e.s("staff_no"), "balances" to types.associate { t ->
                val accrued = round2(t.s("days_per_year").toDouble() * months / 12)
                val taken = approved.filter { it.i("leave_type_id") == t.i("id") }.sumOf { it.d("days") }
                t.s("code") to mapOf("name" to t.s("name"), "entitlement" to t.s("days_per_year").toDouble(), "accrued" to accrued, "taken" to taken,
                    "balance" to round2(accrued - taken))
            })).jsonObject)
    }
}

/** Whether a company records attendance: it has a clock or GPS field staff. */
internal fun HrServer.tracked(tenant: Int, u: Row) = mapOf("client" to "$tenant").let { c ->
    visible("r/devices", u, c).isNotEmpty() || visible("r/employees", u, c).any { it.b("field_staff") } }

internal fun mins(t: String) = t.take(2).toInt() * 60 + t.substring(3, 5).toInt()
private fun hours(m: Int) = Math.round(m.coerceAtLeast(0) / 6.0) / 10.0

/** Days a week company [c] works (`work_days` 5, 6 or 7; unset: 5): Monday on; the other days of the week are rest days. */
internal fun workDays(c: Map<String, JsonElement>?) = c.i("work_days").takeIf { it in 5..7 } ?: 5
internal fun restDay(c: Map<String, JsonElement>?, d: LocalDate) = d.dayOfWeek.value > workDays(c)

/**
 * This month's register, or [month]'s (from [first] when the field week asks for an earlier day), worked out when read for the staff of companies that
 * record attendance: each day from the 1st (or the hire date) to today or the month's end, with the day's device punches and field check-ins (rejected ones
 * aside) or an approved correction, which replaces them. A day worked is present, or late on a working day whose first in is after the company's work start; a working day not worked
 * is leave (approved) or absent, a rest day (by the company's working week) rest. `days_worked` counts the days worked; overtime is past the work end, or all of a rest day.
 */
internal fun HrServer.register(u: Row, q: Map<String, String>, first: LocalDate? = null, month: YearMonth? = null): List<Row> {
    val today = LocalDate.parse(day())
    val last = month?.atEndOfMonth()?.let { minOf(it, today) } ?: today
    val start = (month?.atDay(1) ?: today.withDayOfMonth(1)).let { if (first != null && first < it) first else it }
    if (start > last) return emptyList()
    val punches = (lists.getValue("attendance/punches") + lists.getValue("field/checkin").filter { it.s("status") != "rejected" })
        .filter { at(it).length >= 16 }.sortedBy { at(it).take(16) }
    return staff(u, q).filter { e -> ymd(e.s("hire_date").take(10))?.let { it <= last } == true && tracked(e.i("tenant_id"), u) }.map { e ->
        val c = find("r/clients", e.i("tenant_id"))
        val mine = punches.filter { it.i("employee_id") == e.i("id") }.groupBy { at(it).take(10) }
        val fixes = lists.getValue("attendance/corrections").filter { it.i("employee_id") == e.i("id") && it.s("status") == "approved" }.associateBy { it.s("day") }
        val leave = lists.getValue("leave/requests").filter { it.i("employee_id") == e.i("id") && it.s("status") == "approved" }
        fun off(d: String) = leave.firstOrNull { it.s("start_date") <= d && d <= it.s("end_date") }
        val hired = ymd(e.s("hire_date").take(10))!!
        fun rest(d: Any?) = restDay(c, LocalDate.parse(d.toString()))
        val days = (if (hired > start) hired else start).datesUntil(last.plusDays(1)).toList().map { date ->
            val d = date.toString()
            val ps = mine[d].orEmpty().map { at(it).substring(11, 16) to it.s("kind") }
            val (tin, tout) = fixes[d]?.let { it.s("time_in") to it.s("time_out") }
                ?: (ps.firstOrNull()?.first.orEmpty() to ps.lastOrNull()?.takeIf { ps.size > 1 && it.second != "in" }?.first.orEmpty())
            val rest = rest(d)
            val h = if (tin.isEmpty() || tout.isEmpty()) 0.0 else hours(mins(tout) - mins(tin))
            mapOf("date" to d, "in" to tin, "out" to tout, "hours" to h,
                "ot_hours" to if (rest) h else if (tout.isEmpty() || c.s("work_end").isEmpty()) 0.0 else hours(mins(tout) - mins(c.s("work_end"))),
                "status" to when {
                    tin.isNotEmpty() || tout.isNotEmpty() -> if (!rest && tin.isNotEmpty() && c.s("work_start").isNotEmpty() && tin > c.s("work_start")) "late" else "present"
                    rest -> "rest"
                    off(d) != null -> "leave"
                    else -> "absent"
                })
        }
        fun count(vararg st: String) = days.count { it["status"] as String in st }
        val paid = days.filter { it["status"] == "leave" }.map { find("r/leave-types", off(it["date"] as String)!!.i("leave_type_id")).b("paid") }
        fun ot(onRest: Boolean) = round2(days.filter { rest(it["date"]) == onRest }.sumOf { it["ot_hours"] as Double })
        LinkedHashMap(j(mapOf("id" to e.i("id"), "tenant_id" to e.i("tenant_id"), "employee_id" to e.i("id"), "name" to title("r/employees", e),
            "staff_no" to e.s("staff_no"), "period" to "$last".take(7), "days_worked" to count("present", "late"),
            "scheduled_days" to days.count { !rest(it["date"]) }, "absent_days" to count("absent"),
            "late_days" to count("late"), "paid_leave_days" to paid.count { it }, "unpaid_leave_days" to paid.count { !it },
            "ot_weekday_hours" to ot(false), "ot_rest_hours" to ot(true), "days" to days)).jsonObject)
    }
}

/** An attendance correction checked and named. */
private fun HrServer.correction(u: Row, b: JsonObject): JsonObject {
    val emp = b.i("employee_id").takeIf { it != 0 }?.let { one("r/employees", it, u) }
    val time = Regex("([01]\\d|2[0-3]):[0-5]\\d")
    when {
        emp == null -> throw invalid("employee_id", "Choose the employee.")
        ymd(b.s("day")) == null -> throw invalid("day", "Enter the day, like 2025-01-31.")
        b.s("time_in").isEmpty() && b.s("time_out").isEmpty() -> throw invalid("time_in", "Enter the time in or the time out.")
        listOf("time_in", "time_out").any { b.s(it).isNotEmpty() && !time.matches(b.s(it)) } -> throw invalid("time_in", "Enter times like 08:00.")
        b.s("reason").isBlank() -> throw invalid("reason", "Say why the record is wrong.")
    }
    return JsonObject(b + j(mapOf("tenant_id" to emp!!.i("tenant_id"), "employee_name" to title("r/employees", emp))).jsonObject)
}

/** A clock's log, one punch a line ("staff_no, yyyy-MM-dd, HH:mm[:ss]", commas, tabs or spaces): new punches are kept, repeats counted. */
private fun HrServer.importLog(u: Row, b: JsonObject): JsonElement {
    val dev = one("r/devices", b.i("device_id"), u)
    val staff = visible("r/employees", u, mapOf("client" to dev.s("tenant_id"))).associateBy { it.s("staff_no") }
    val punches = lists.getOrPut("attendance/punches") { ArrayList() }
    val n = IntArray(4)
    for (line in b.s("file").lines().filter { it.isNotBlank() }) {
        val p = line.trim().split(Regex("[,;\\t ]+"))
        val at = if (p.size < 3) null else runCatching { LocalDateTime.parse(p[1] + "T" + p[2]).toString() }.getOrNull()
        val emp = staff[p[0]]
        when {
            at == null -> n[3]++
            emp == null -> n[2]++
            punches.any { it.i("employee_id") == emp.i("id") && it.s("at") == at } -> n[1]++
            else -> { add(punches, mapOf("device_id" to dev.i("id"), "employee_id" to emp.i("id"), "tenant_id" to dev.i("tenant_id"), "at" to at)); n[0]++ }
        }
    }
    return j(mapOf("inserted" to n[0], "duplicates" to n[1], "unknown_staff" to n[2], "unreadable_lines" to n[3]))
}

/** Check-ins made outside the zone, with their review (the approval that decides them), waiting ones first. */
private fun HrServer.checkins(u: Row, q: Map<String, String>): JsonElement =
    j(mapOf("rows" to filtered("approvals", u, q + ("kind" to "checkin_review")).sortedBy { it.s("status") != "pending" }.mapNotNull { a ->
        val c = find("field/checkin", a.i("entity_id")) ?: return@mapNotNull null
        out("field/checkin", c) + j(mapOf("approval_id" to a.i("id"), "review_status" to a.s("status"), "review_note" to a.s("reason"),
            "employee_name" to find("r/employees", c.i("employee_id"))?.let { title("r/employees", it) }.orEmpty(),
            "site_name" to find("r/sites", c.i("site_id")).s("name"), "at" to c.s("at").ifEmpty { c.s("created_at") })).jsonObject
    }))
