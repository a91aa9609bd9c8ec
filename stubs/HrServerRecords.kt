// Part of the HR server stand-in (HrServer.kt; not the real server): the generic records and the employee screens (summary, payslips, statutory year, leave and attendance reads, invite, the field-app login of a new employee).
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.time.Instant

/** Answers the records area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.records(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? {
    val p = path.split('/')
    fun emp(i: Int) = one("r/employees", p[i].toIntOrNull() ?: throw notFound(m, "/v1/$path"), u)
    return when {
        m == "GET" && p.size == 3 && p[0] == "employees" && p[2] == "summary" -> summary(emp(1), u)
        m == "GET" && p.size == 4 && path.startsWith("payroll/employees/") && p[3] == "payslips" ->
            j(mapOf("rows" to linesOf(emp(2), u).map { l -> out("payroll/lines", l) + ("run_status" to runStatus(l)) }))
        m == "GET" && p.size == 4 && path.startsWith("payroll/employees/") && p[3] == "statutory" -> emp(2).let { e ->
            j(mapOf("employee" to out("r/employees", e), "rows" to linesOf(e, u).filter { it.s("period").startsWith(q["year"].orEmpty()) }
                .sortedBy { it.s("period") }.map { l -> statutory(l) + ("line_id" to l["id"]!!) }))
        }
        m == "POST" && path == "accounts/invite" -> invite(b, u)
        // Archiving a person closes their app login; restoring opens it again.
        m == "POST" && p.size == 4 && p[1] == "employees" && p[3] in setOf("archive", "restore") -> {
            // Someone leaving has a last working day: their final payroll pays them up to it.
            if (p[3] == "archive" && b.s("exit_date").isBlank()) throw HttpError(422, "Enter their last working day.", listOf("exit_date" to "Enter their last working day."), "invalid")
            generic(m, path, q, b, u).also {
                lists.getValue("users").filter { it.i("employee_id") == p[2].toInt() }.forEach { it["active"] = JsonPrimitive(p[3] == "restore") }
            }
        }
        else -> null
    }
}

internal fun HrServer.linesOf(e: Row, u: Row) =
    visible("payroll/lines", u, mapOf("f.employee_id" to e.s("id"))).sortedByDescending { it.s("period") }

/** A pay line with its tax and NSSF figures also under the names the employee's statutory panels read. */
private fun statutory(l: Row) = l + j(mapOf("tax_charged" to l["tax"], "insurance_relief" to l["ins_relief"], "nssf_tier1" to l["nssf_t1"], "nssf_tier2" to l["nssf_t2"],
    "employer_nssf" to listOf("er_nssf_t1", "er_nssf_t2").sumOf { l.d(it) }, "employer_ahl" to l["er_ahl"])).jsonObject

internal fun HrServer.runStatus(l: Row) = find("payroll/runs", l.i("run_id"))?.s("status") ?: l.s("run_status")

/** The figures behind an employee's smart buttons, each from the stored rows that are theirs. */
internal fun HrServer.summary(e: Row, u: Row): JsonElement {
    val id = e.s("id")
    val today = day()
    val year = today.take(4)
    fun rows(key: String) = visible(key, u, mapOf("f.employee_id" to id))
    fun total(rs: List<Row>, k: String) = rs.sumOf { it.d(k) }
    fun running(r: Row) = r.s("from").ifEmpty { r.s("start") } <= today && r.s("to").ifEmpty { r.s("end") }.let { it.isEmpty() || it >= today }
    val user = lists.getValue("users").firstOrNull { it.i("employee_id") == e.i("id") }
    val contracts = rows("r/contracts")
    val lines = linesOf(e, u)
    val p9Year = lines.firstOrNull()?.s("period")?.take(4) ?: year
    val allowances = rows("r/allowances").filter(::running)
    val deductions = rows("r/deductions").filter(::running)
    val penalties = rows("r/penalties").filter { it.s("date").startsWith(year) }
    val loans = rows("r/loans").filter { it.s("status") !in setOf("paid", "closed", "cancelled") }
    val training = rows("r/attendees")
    val appraisals = rows("r/appraisals").sortedByDescending { it.s("period") }
    val balances = leaveBalances(u, mapOf("employee" to id)).firstOrNull().obj("balances")
    val s = linkedMapOf<String, Any?>(
        "user" to ((user?.let { out("users", it) } ?: emptyMap()) + ("work_email" to e["email"])),
        "contracts" to mapOf("count" to contracts.size, "current" to contracts.firstOrNull(::running)?.let { out("r/contracts", it) }),
        "payslips" to mapOf("count" to lines.size, "year" to p9Year.toInt(), "p9_months" to lines.count { it.s("period").startsWith(p9Year) && runStatus(it) in setOf("locked", "paid") }),
        "standing" to mapOf("allowances" to allowances.size, "allowances_total" to total(allowances, "amount"),
            "deductions" to deductions.size, "deductions_total" to total(deductions, "amount")),
        "penalties" to mapOf("total" to penalties.size, "pending" to penalties.count { it.s("status") == "pending" },
            "approved_total" to total(penalties.filter { it.s("status") == "approved" }, "amount")),
        "loans" to mapOf("open" to loans.size, "balance" to total(loans, "balance")),
        "leave" to mapOf("annual" to (balances.obj("AL")["balance"] ?: 0),
            "pending" to rows("leave/requests").count { it.s("status") == "pending" }),
        "attendance" to mapOf("tracked" to tracked(e.i("tenant_id"), u),
            "days" to (register(u, mapOf("employee" to id)).firstOrNull()?.get("days_worked") ?: 0)),
        "academy" to mapOf("trainings" to training.size, "attended" to training.count { it.s("date").let { d -> d.isNotEmpty() && d <= today } },
            "certificates" to training.count { it.b("certificate") }),
        "appraisals" to mapOf("count" to appraisals.size, "last_rating" to appraisals.firstOrNull()?.get("rating")),
        "salary" to mapOf("changes" to rows("r/pay-history").size),
    )
    lines.firstOrNull()?.let { l -> s["statutory"] = statutory(l) + ("run_status" to JsonPrimitive(runStatus(l))) }
    return j(s)
}

/** The field-app login of an employee stored with a phone and a national ID: their PIN is the ID's last 4 digits; none when a login has that phone. */
internal fun HrServer.fieldLogin(e: Row) {
    if (e.s("phone").isBlank() || e.s("national_id").isBlank() || findLogin(e.s("phone")) != null) return
    add(lists.getValue("users"), mapOf("name" to title("r/employees", e), "email" to "", "phone" to e.s("phone"), "role" to "employee",
        "tenant_id" to e.i("tenant_id"), "employee_id" to e.i("id"), "pin" to e.s("national_id").takeLast(4), "mfa_method" to "", "active" to true, "last_login_at" to ""))
}

/** Makes (or finds) the person's user and sends them a sign-up link that works for 3 days. */
internal fun HrServer.invite(b: JsonObject, u: Row): JsonElement {
    val e = one("r/employees", b.i("employee_id"), u)
    val email = b.s("email").trim().lowercase()
    if (e.s("status") == "exited" || e.s("archived_at").isNotEmpty())
        throw HttpError(409, "They have left. Restore them before inviting them.", code = "conflict")
    val users = lists.getValue("users")
    val user = users.firstOrNull { it.i("employee_id") == e.i("id") }
    val bad = if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) "Enter a valid email address."
        else if (findLogin(email)?.let { it !== user } == true) "Someone already signs in with that email." else null
    if (bad != null) throw HttpError(422, bad, listOf("email" to bad), "invalid")
    val row = user ?: add(users, mapOf("name" to title("r/employees", e), "role" to "employee", "tenant_id" to e.i("tenant_id"),
        "employee_id" to e.i("id"), "active" to true, "mfa_method" to "", "last_login_at" to ""))
    row["email"] = JsonPrimitive(email)
    row["invite_expires"] = JsonPrimitive(Instant.ofEpochMilli(now() + 3 * 86_400_000L).atOffset(zone).toLocalDate().toString())
    lists["notifications"]?.let { add(it, mapOf("created_at" to stamp(), "channel" to "email", "recipient" to email,
        "subject" to "Your invitation to sign up", "status" to "sent", "tenant_id" to e.i("tenant_id"))) }
    audit(u, "users.invite", "users", row, null)
    return j(mapOf("ok" to true, "invite_expires" to row["invite_expires"]))
}
