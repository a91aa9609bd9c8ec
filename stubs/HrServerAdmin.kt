// Part of the HR server stand-in (HrServer.kt; not the real server): reports, administration and settings, the setup wizard and the dashboard.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Answers the admin area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.admin(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? = when {
    m == "GET" && path == "bi/reports" -> j(mapOf("reports" to seedJson.arr("reports").map { it - setOf("source", "date", "columns") }))
    m == "GET" && path.startsWith("bi/report/") -> report(path.removePrefix("bi/report/"), q, u)
    m == "GET" && path == "identity/roles" -> rolesRead(u)
    m == "PUT" && path.startsWith("identity/roles/") && path.endsWith("/grants") -> setGrants(u, path.split('/')[2], b)
    m == "POST" && path == "users" -> addUser(u, b)
    m == "PUT" && Regex("users/\\d+").matches(path) -> switchUser(u, path.substringAfter('/').toInt(), b)
    m == "POST" && path == "mail/test" -> mailTest(u, b)
    m == "PUT" && path == "org" -> putOrg(u, b)
    m == "GET" && path == "setup/status" -> setupStatus(q["client"]?.toIntOrNull() ?: 0, u)
    m == "PUT" && path == "setup/company" -> setupCompany(u, b)
    m == "POST" && path == "setup/clients" -> newClient(u, b)
    m == "POST" && path == "setup/sample" -> sample(b)
    m == "POST" && path == "setup/employees/import" -> importEmployees(u, b.s("client_id").toIntOrNull() ?: q["client"]?.toIntOrNull() ?: 0, b.s("file"))
    m == "GET" && path == "dashboard" -> dashboard(q, u)
    else -> null
}

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val DONE_RUN = setOf("approved", "locked", "paid")
private fun invalid(errs: List<Pair<String, String>>) { if (errs.isNotEmpty()) throw HttpError(422, "Please check the highlighted fields.", errs, "invalid") }

/** A standard report: the rows of its source list the user may see, in the period, as `{title, columns, rows[[…]]}` or CSV. */
private fun HrServer.report(name: String, q: Map<String, String>, u: Row): JsonElement {
    val def = seedJson.arr("reports").firstOrNull { it.s("name") == name } ?: throw notFound("GET", "/v1/bi/report/$name")
    if (!granted(u, "REPORTS.bi:view")) throw forbidden()
    val key = def.s("source"); val date = def.s("date"); val cols = def.strings("columns")
    val from = q["from"].orEmpty(); val to = q["to"].orEmpty()
    // Pay lines count once their run is locked or paid; earlier they are drafts.
    val pick = q.filterKeys { it == "client" || (it == "employee" && def.b("per_employee")) }
    val rows = (if (key == "attendance/register") register(u, pick) else filtered(key, u, pick))
        .filter { key != "payroll/lines" || find("payroll/runs", it.i("run_id")).s("status") in setOf("locked", "paid") }.filter { r ->
        val v = r.s(date); date.isEmpty() || v.isEmpty() || (v >= from.take(v.length.coerceAtMost(10)) && v <= to.take(v.length.coerceAtMost(10)))
    }.map { r -> val o = out(key, r); cols.map { c -> o[c] ?: o[c + "_id__label"] ?: if (c == "client") o["client_name"] else JsonPrimitive(title(key, r)) } }
    if (q["format"] == "csv") return file("$name-$from-$to.csv", (listOf(cols) + rows.map { r -> r.map { it.s() } })
        .joinToString("\r\n") { l -> l.joinToString(",") { c -> if (c.any { it in ",\"\n" }) "\"" + c.replace("\"", "\"\"") + "\"" else c } } + "\r\n")
    return j(mapOf("title" to def.s("title"), "columns" to cols, "rows" to rows))
}

/** Roles with their user counts, the pages and actions that can be granted, and each role's grants. */
private fun HrServer.rolesRead(u: Row): JsonElement {
    if (!granted(u, "PLATFORM.roles:view")) throw forbidden()
    val pages = nav.flatMap { mod -> mod.arr("pages").map { p -> mapOf("code" to p.s("code"), "name" to p.s("label"), "module_name" to mod.s("name"),
        "actions" to pageActions(p), "essential" to (mod.s("code") == "DASH"), "owner" to (mod.s("code") == "PLATFORM")) } }
    return j(mapOf("roles" to roles.filter { it.s("code") != "employee" }.map { r -> (r - "grants") +
            ("users" to j(lists.getValue("users").count { it.s("role") == r.s("code") && it.b("active") })) },
        "pages" to pages, "grants" to roles.associate { r -> r.s("code") to grantsFor(mutableMapOf("role" to r["code"]!!)) },
        "can_edit" to granted(u, "PLATFORM.roles:edit")))
}

private fun HrServer.setGrants(u: Row, code: String, b: JsonObject): JsonElement {
    if (!granted(u, "PLATFORM.roles:edit")) throw forbidden()
    val i = roles.indexOfFirst { it.s("code") == code }.takeIf { it >= 0 } ?: throw notFound("PUT", "/v1/identity/roles/$code/grants")
    val grants = b.strings("grants")
    if (code == u.s("role") && "PLATFORM.roles:edit" !in grants) throw HttpError(409, "You can't remove your own access to this page.", code = "conflict")
    roles[i] = JsonObject(roles[i] + ("grants" to j(grants)))
    return rolesRead(u)
}

/** A staff user: checked here, then made by the generic store (which refuses an email already in use). */
private fun HrServer.addUser(u: Row, b: JsonObject): JsonElement {
    if (!granted(u, "PLATFORM.users:create") && !granted(u, "CLIENT.setup:create")) throw forbidden()
    val role = roles.firstOrNull { it.s("code") == b.s("role") && it.s("code") != "employee" }
    val pwKey = if (b.containsKey("password")) "password" else "temp_password"
    val pw = b.s(pwKey)
    invalid(listOfNotNull(
        ("name" to "Enter their name.").takeIf { b.s("name").isBlank() },
        ("email" to "Enter a valid email address.").takeIf { !b.s("email").trim().matches(EMAIL) },
        ("role" to "Choose a role.").takeIf { role == null || (u.i("tenant_id") != 0 && role.s("scope") != "client") },
        ("tenant_id" to "Choose the company.").takeIf { role?.s("scope") == "client" && u.i("tenant_id") == 0 && b.i("tenant_id") == 0 },
        (pwKey to "Use at least 8 characters.").takeIf { pw.isNotEmpty() && pw.length < 8 }))
    val row = b.filterKeys { it in setOf("name", "email", "phone", "role", "tenant_id") } +
        mapOf("email" to JsonPrimitive(b.s("email").trim()), "temp_password" to JsonPrimitive(pw.ifEmpty { randomToken(9) }), "employee_id" to JsonPrimitive(0)) +
        (if (role?.s("scope") == "bridge") mapOf("tenant_id" to JsonPrimitive(0)) else emptyMap())
    return create(u, "users", JsonObject(row))
}

/** Switches a user's sign-in on or off; a user switched off loses their sessions. */
private fun HrServer.switchUser(u: Row, id: Int, b: JsonObject): JsonElement {
    if (!granted(u, "PLATFORM.users:edit")) throw forbidden()
    val row = one("users", id, u)
    val on = b.s("active") != "false"
    if (id == u.i("id") && !on) throw HttpError(409, "You can't switch off your own sign-in.", code = "conflict")
    val before = JsonObject(row)
    row["active"] = JsonPrimitive(on)
    if (!on) { tokens.values.removeIf { it.uid == id }; refreshes.values.removeIf { it == id } }
    audit(u, if (on) "users.enable" else "users.disable", "users", row, before)
    return out("users", row)
}

/** A test email: recorded as sent in the messages log. */
private fun HrServer.mailTest(u: Row, b: JsonObject): JsonElement {
    if (u.s("role") != "bridge_admin") throw forbidden()
    val to = b.s("to").trim().ifEmpty { u.s("email") }
    if (!to.matches(EMAIL)) throw HttpError(422, "Enter a valid email address.", listOf("to" to "Enter a valid email address."), "invalid")
    add(lists.getOrPut("notifications") { ArrayList() }, mapOf("created_at" to stamp(), "channel" to "email", "recipient" to to,
        "subject" to "Test email", "status" to "sent", "tenant_id" to 0))
    objects["mail/status"]?.let { it["mail_sent_7d"] = JsonPrimitive(it.i("mail_sent_7d") + 1) }
    return j(mapOf("to" to to))
}

private fun HrServer.putOrg(u: Row, b: JsonObject): JsonElement {
    if (u.i("tenant_id") != 0 || !granted(u, "PLATFORM.company:edit")) throw forbidden()
    invalid(listOfNotNull(
        ("name" to "Enter the registered name.").takeIf { b.containsKey("name") && b.s("name").isBlank() },
        ("kra_pin" to "A KRA PIN looks like P051234567X.").takeIf { b.s("kra_pin").isNotBlank() && !b.s("kra_pin").trim().matches(Regex("[A-Z]\\d{9}[A-Z]")) },
        ("email" to "Enter a valid email address.").takeIf { b.s("email").isNotBlank() && !b.s("email").trim().matches(EMAIL) }))
    val org = objects.getValue("org"); val before = JsonObject(org)
    b.filterKeys { it in setOf("name", "kra_pin", "phone", "email", "website", "paybill", "address", "logo") }.forEach { (k, v) -> org[k] = v }
    audit(u, "org.update", "org", org, before)
    return JsonObject(org)
}

/** The wizard's steps, each done or not by the stored rows: the provider's own (client 0) or one company's. */
private fun HrServer.setupStatus(client: Int, u: Row): JsonObject {
    val cid = if (u.i("tenant_id") != 0) u.i("tenant_id") else client
    val users = lists.getValue("users").filter { it.i("tenant_id") == cid && it.s("role") != "employee" }
    fun step(key: String, title: String, why: String, done: Boolean, optional: Boolean = false) =
        mapOf("key" to key, "title" to title, "why" to why, "done" to done, "optional" to optional)
    val (name, steps) = if (cid == 0) {
        val org = objects.getValue("org")
        org.s("name") to listOf(
            step("org", "Your organisation", "Your name, KRA PIN and paybill appear on every invoice you send.", org.s("name").isNotEmpty() && org.s("kra_pin").isNotEmpty()),
            step("team", "Your team", "Add the people who run payroll with you.", users.size > 1),
            step("client", "First company", "Add a company whose payroll you run.", lists.getValue("r/clients").isNotEmpty()))
    } else {
        val c = one("r/clients", cid, u)
        fun n(key: String) = lists[key].orEmpty().count { it.i("tenant_id") == cid && it["archived_at"].s().isEmpty() }
        c.s("name") to listOf(
            step("company", "Company details", "Registration and statutory numbers go on payslips and returns.", c.s("name").isNotEmpty() && c.s("kra_pin").isNotEmpty()),
            step("schedule", "Work schedule", "Working hours and overtime rules drive attendance and pay.", c.s("work_start").isNotEmpty()),
            step("sites", "Branches", "Field staff check in at a branch, inside its geofence.", n("r/sites") > 0),
            step("departments", "Departments", "Departments group people in reports and approvals.", n("r/departments") > 0, true),
            step("pay", "Allowances and deductions", "Anything paid or deducted besides basic salary and the statutory deductions.", n("r/pay-elements") > 0, true),
            step("rates", "Statutory rates", "Check what an employee takes home under the rates in force.", true, true),
            step("team", "Your team", "The people at the company who approve leave and payroll.", users.isNotEmpty()),
            step("employees", "Employees", "Everyone on the payroll.", n("r/employees") > 0) + ("count" to n("r/employees")))
    }
    return j(mapOf("scope" to if (cid == 0) "org" else "client", "client_id" to cid, "name" to name, "steps" to steps,
        "complete" to steps.all { it["done"] == true || it["optional"] == true })).jsonObject
}

/** The company and schedule steps: the given company fields, checked against the catalogue. */
private fun HrServer.setupCompany(u: Row, b: JsonObject): JsonElement {
    if (!granted(u, "CLIENT.setup:edit")) throw forbidden()
    val c = one("r/clients", if (u.i("tenant_id") != 0) u.i("tenant_id") else b.i("client_id"), u)
    val patch = b.filterKeys { it !in setOf("id", "client_id", "tenant_id", "created_at", "archived_at") && !it.endsWith("__label") }
    // The company step (it sends the name) must leave the company with its KRA PIN.
    validate(resource("r/clients"), c + patch, patch.keys + if ("name" in patch) listOf("kra_pin") else emptyList())
    val before = JsonObject(c); merge(c, JsonObject(patch)); audit(u, "clients.setup", "r/clients", c, before)
    return out("r/clients", c)
}

/** A new company, with its admin user when the form names one. */
private fun HrServer.newClient(u: Row, b: JsonObject): JsonElement {
    if (u.i("tenant_id") != 0 || !granted(u, "CLIENT.clients:create")) throw forbidden()
    val admin = b.s("admin_email").isNotEmpty() || b.s("admin_name").isNotEmpty()
    invalid(listOfNotNull(
        ("name" to "Enter the company's name.").takeIf { b.s("name").isBlank() },
        ("email" to "Enter a valid email address.").takeIf { b.s("email").isNotBlank() && !b.s("email").trim().matches(EMAIL) },
        ("billing_model" to "Choose a billing model.").takeIf { b.s("billing_model") !in setOf("per_employee", "retainer", "percent_payroll") },
        ("billing_rate" to "Enter the rate.").takeIf { (b.s("billing_rate").toDoubleOrNull() ?: -1.0) < 0 }) + if (!admin) emptyList() else listOfNotNull(
        ("admin_name" to "Enter the admin's name.").takeIf { b.s("admin_name").isBlank() },
        ("admin_email" to "Enter a valid email address.").takeIf { !b.s("admin_email").trim().matches(EMAIL) },
        ("admin_email" to "Someone already signs in with that email.").takeIf { findLogin(b.s("admin_email")) != null },
        ("admin_password" to "Use at least 8 characters.").takeIf { b.s("admin_password").length < 8 }))
    val c = add(lists.getValue("r/clients"), b.filterKeys { it in setOf("name", "kra_pin", "email", "phone", "billing_model", "billing_rate") })
    audit(u, "clients.create", "r/clients", c, null)
    if (admin) add(lists.getValue("users"), mapOf("name" to b.s("admin_name"), "email" to b.s("admin_email").trim(), "phone" to b.s("admin_phone"),
        "role" to "client_admin", "tenant_id" to c.i("id"), "employee_id" to 0, "temp_password" to b.s("admin_password"), "mfa_method" to "",
        "active" to true, "last_login_at" to ""))
    return j(mapOf("id" to c.i("id")))
}

/** A sample payslip for a gross salary, worked out with the seeded rates (setup/rates) as a run's lines are. */
private fun HrServer.sample(b: JsonObject): JsonElement {
    val gross = b.s("gross").toDoubleOrNull()?.takeIf { it > 0 } ?: throw HttpError(422, "Enter a gross salary.", listOf("gross" to "Enter a gross salary."), "invalid")
    val p = pay(gross, insurance = b.d("insurance"), disabled = b.b("disabled"))
    return j(p.filterKeys { it in setOf("gross", "nssf", "shif", "ahl", "taxable", "paye", "net") } + ("relief" to p.getValue("relief") + p.getValue("ins_relief")))
}

/** The spreadsheet import (CSV): every row is checked first; any problem and nothing is imported. */
private fun HrServer.importEmployees(u: Row, client: Int, csv: String): JsonElement {
    val cid = if (u.i("tenant_id") != 0) u.i("tenant_id") else client
    one("r/clients", cid, u)
    if (!allowed(u, "employees", "create")) throw forbidden()
    val lines = csv.lines().filter { it.isNotBlank() }
    val head = lines.firstOrNull()?.split(',')?.map { it.trim().lowercase() }.orEmpty()
    val res = resource("r/employees")!!
    val problems = mutableListOf<String>()
    val rows = lines.drop(1).mapIndexed { i, l ->
        val cells = l.split(',').map { it.trim() }
        val row: Row = LinkedHashMap(head.zip(cells).filter { it.first != "branch" }.associate { it.first to JsonPrimitive(it.second) })
        val branch = head.indexOf("branch").let { cells.getOrNull(it).orEmpty() }
        val site = lists.getValue("r/sites").firstOrNull { it.i("tenant_id") == cid && it.s("name").equals(branch, true) }
        if (branch.isNotEmpty() && site == null) problems += "Row ${i + 2}: there is no branch called $branch."
        row += mapOf("tenant_id" to JsonPrimitive(cid), "site_id" to JsonPrimitive(site?.i("id") ?: 0), "mpesa_phone" to (row["phone"] ?: JsonPrimitive("")),
            "payout_method" to JsonPrimitive("mpesa"), "contract_type" to JsonPrimitive("permanent"), "status" to JsonPrimitive("active"))
        try { validate(res, row - "site_id", res.arr("fields").map { it.s("name") }) } catch (e: HttpError) { problems += "Row ${i + 2}: " + e.errors.joinToString(" ") { it.second } }
        row
    }
    if (rows.isEmpty()) problems += "The file has no rows under its header."
    if (problems.isEmpty()) rows.forEach { audit(u, "employees.create", "r/employees", add(lists.getValue("r/employees"), it).also(::fieldLogin), null) }
    return j(mapOf("inserted" to if (problems.isEmpty()) rows.size else 0, "problems" to problems))
}

/** The dashboard's figures, from the rows the user may see (of one company when `client` is given). */
private fun HrServer.dashboard(q: Map<String, String>, u: Row): JsonElement {
    val cq = q.filterKeys { it == "client" }
    fun rows(key: String) = visible(key, u, cq)
    val emps = rows("r/employees").filter { it.s("status") == "active" && it["archived_at"].s().isEmpty() }
    val runs = rows("payroll/runs")
    val trend = runs.map { it.s("period") }.distinct().sorted().takeLast(6).map { p ->
        val rs = runs.filter { it.s("period") == p }; val done = rs.filter { it.s("status") in DONE_RUN }
        mapOf("period" to p, "gross" to done.sumOf { it.d("gross") }, "net" to done.sumOf { it.d("net") }, "headcount" to done.sumOf { it.i("employees") },
            "runs_done" to done.size, "runs_all" to rs.size)
    }
    val inv = rows("billing/invoices").filter { it.s("status") !in setOf("draft", "cancelled") }
    val revenue = inv.map { it.s("period") }.distinct().sorted().takeLast(6).map { p -> inv.filter { it.s("period") == p }.let { l ->
        mapOf("month" to p, "invoiced" to l.sumOf { it.d("total") }, "collected" to l.sumOf { it.d("paid") }, "invoices" to l.size) } }
    val days = register(u, cq).flatMap { it.arr("days") }.filter { it.s("status") in setOf("present", "late") }.groupBy { it.s("date") }
    val last = runs.filter { it.s("status") in DONE_RUN }.maxByOrNull { it.s("period") }
    val open = inv.filter { it.d("balance") > 0 }
    return j(mapOf(
        "setup_complete" to (u.i("tenant_id") == 0 || setupStatus(0, u).b("complete")),
        "employees" to emps.size, "field_staff" to emps.count { it.b("field_staff") },
        "pending" to rows("approvals").count { it.s("status") == "pending" }, "leave_pending" to rows("leave/requests").count { it.s("status") == "pending" },
        "open_invoices" to open.size, "outstanding" to open.sumOf { it.d("balance") }, "overdue" to open.filter { it.i("days_overdue") > 0 }.sumOf { it.d("balance") },
        "runs" to runs.groupingBy { it.s("status") }.eachCount(), "trend" to trend, "revenue" to revenue,
        "daily" to days.keys.sorted().takeLast(30).map { mapOf("day" to it, "present" to days.getValue(it).size) },
        "cur" to last?.let { r -> val ls = rows("payroll/lines").filter { it.i("run_id") == r.i("id") }
            mapOf("period" to r.s("period")) + listOf("gross", "net", "paye", "nssf", "shif", "ahl", "other_ded").associateWith { k -> ls.sumOf { it.d(k) } } },
        "client_rows" to if (u.i("tenant_id") != 0) emptyList() else rows("r/clients").map { c ->
            val due = open.filter { it.i("tenant_id") == c.i("id") }
            mapOf("id" to c.i("id"), "name" to c.s("name"), "employees" to emps.count { it.i("tenant_id") == c.i("id") },
                "balance" to due.sumOf { it.d("balance") }, "overdue" to due.filter { it.i("days_overdue") > 0 }.sumOf { it.d("balance") })
        },
        "feed" to rows("audit").takeLast(8).reversed().map { it.filterKeys { k -> k in setOf("at", "actor_name", "action", "entity", "entity_id") } },
    ))
}
