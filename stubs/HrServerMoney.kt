// Part of the HR server stand-in (HrServer.kt; not the real server): casuals and consultants, invoices, receipts, statements, WHT, credit notes and eTIMS.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/*
 * Casual payments move draft → verified → approved → processing → paid; only approved ones can be paid
 * (into an M-Pesa batch that finance releases) and only unpaid ones removed. Invoices are drafts until
 * issued; what an issued invoice owes is its total less its payments, approved credit notes and a
 * certified WHT. Line amounts, VAT (at the seeded rate) and balances are sums of stored figures; WHT is
 * worked out as the money pages state it (see withhold() and newInvoice()). eTIMS and M-Pesa answer at once,
 * as their sandboxes do; issuing sends an invoice to eTIMS.
 */

private val CASUAL_OPS = setOf("bridge_admin", "payroll_officer", "account_manager", "client_admin")
private val FINANCE = setOf("bridge_admin", "bridge_finance")
private val STEPS = listOf("draft", "verified", "approved", "processing", "paid")
private val OPEN = setOf("issued", "partial")
/** WHT on consultancy and management fees, in %. */
private const val WHT = 5

/** Answers the money area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.money(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? {
    val t = target(path)
    return when {
        path == "casual/payments" && m == "POST" -> newCasual(u, b)
        path == "casual/payments/approve" && m == "POST" -> {
            val rows = b.ids().map { casual(u, it) }
            rows.firstOrNull { it.s("status") !in setOf("draft", "verified") }?.let { throw conflict("${it.s("name")}'s payment is already ${it.s("status")}.") }
            j(mapOf("rows" to rows.map { applyVerb(u, "casual/payments", it, "approve", JsonObject(emptyMap())) }))
        }
        path == "casual/payments/pay" && m == "POST" -> payCasual(u, b)
        t.key == "casual/payments" && t.id != null && m != "GET" -> {
            val r = casual(u, t.id)
            when {
                m == "DELETE" && t.rest.isEmpty() -> {
                    if (r.s("status") !in STEPS.take(3)) throw conflict("Only unpaid payments can be removed.")
                    generic(m, path, q, b, u).also { withhold(r) }
                }
                m == "PUT" && t.rest.isEmpty() -> {
                    val before = JsonObject(r)
                    generic(m, path, q, b, u); withhold(before); withhold(r); out("casual/payments", r)
                }
                m == "POST" && t.rest == "approve" -> money(m, "casual/payments/approve", q, j(mapOf("ids" to listOf(t.id))) as JsonObject, u)
                m == "PUT" && t.rest == "status" -> {
                    val next = STEPS.getOrNull(STEPS.indexOf(r.s("status")) + 1)
                    if (b.s("status") != next) throw conflict("A ${r.s("status")} payment can only move to ${next ?: "nothing"}.")
                    val before = JsonObject(r)
                    r["status"] = j(next); if (next == "paid") r["paid_at"] = j(stamp())
                    audit(u, "payments.status", "casual/payments", r, before); out("casual/payments", r)
                }
                m == "POST" && t.rest == "aba" -> {
                    if (r.s("status") !in setOf("approved", "processing")) throw conflict("Approve the payment first.")
                    r["aba_batch"] = j("CASUAL-${day().replace("-", "")}-${r.i("id")}")
                    applyVerb(u, "casual/payments", r, "aba", JsonObject(emptyMap()))
                }
                else -> null
            }
        }
        path == "casual/wht" && m == "GET" -> j(mapOf("rows" to casualWht(u, q)))
        path == "casual/wht" && m == "POST" -> fileWht(u, q, b)
        path == "casual/wht/return" && m == "GET" -> file("WHT-consultancy-${q["period"].orEmpty()}.csv",
            csv(listOf("PIN of withholdee", "Name", "Nature of payment", "Gross", "Rate", "WHT"),
                filtered("casual/payments", u, q).map { listOf(it.s("kra_pin"), it.s("name"), "Consultancy fees", it.s("gross"), it.s("wht_rate"), it.s("wht")) }))
        path == "casual/certificate" && m == "GET" -> certificate(u, q)

        path == "billing/invoices" && m == "POST" -> { need(u, FINANCE); newInvoice(u, b.i("client_id"), b.s("due_date"), "", b.arr("lines")) }
        path == "billing/invoices/generate" && m == "POST" -> generate(u, b.s("month"))
        t.key == "billing/invoices" && t.id != null && t.rest.isEmpty() && m == "GET" -> invoiceDoc(one("billing/invoices", t.id, u))
        t.key == "billing/invoices" && t.id != null && m != "GET" -> {
            need(u, FINANCE)
            val inv = one("billing/invoices", t.id, u)
            when {
                m == "DELETE" && t.rest.isEmpty() -> { if (inv.s("status") != "draft") throw conflict("Only a draft can be deleted."); null }
                m == "POST" && t.rest == "issue" -> issue(u, inv)
                m == "POST" && t.rest == "etims" -> { etims(inv); out("billing/invoices", inv) }
                m == "POST" && t.rest == "wht" -> {
                    if (inv.d("wht") <= 0 || inv.s("status") !in OPEN) throw conflict("This invoice has no withholding to certify.")
                    if (b.s("cert_no").isBlank()) bad("cert_no", "Enter the certificate number.")
                    listOf("cert_no", "prn", "cert_date").forEach { inv["wht_$it"] = j(b.s(it)) }
                    inv["wht_status"] = j("certified"); settle(inv); out("billing/invoices", inv)
                }
                else -> null
            }
        }
        path == "billing/credit-notes" && m == "POST" -> creditNote(u, b)
        path == "billing/payments" && m == "POST" -> {
            need(u, FINANCE)
            if (b.s("reference").isBlank()) bad("reference", "Enter the bank reference.")
            val inv = b.i("invoice_id").takeIf { it > 0 }?.let { one("billing/invoices", it, u) }
            val client = inv?.i("tenant_id") ?: b.i("client_id")
            if (client == 0) bad("client_id", "Choose a company.")
            payment(u, inv, client, b.s("source").ifEmpty { "bank" }, b.s("reference"), "", amount(b))
        }
        t.key == "billing/payments" && t.rest == "allocate" && m == "POST" -> {
            need(u, FINANCE)
            val p = one("billing/payments", t.id!!, u)
            if (p.i("invoice_id") != 0) throw conflict("This payment is already matched.")
            if (b.i("invoice_id") == 0) bad("invoice_id", "Choose an invoice.")
            allocate(p, one("billing/invoices", b.i("invoice_id"), u)); out("billing/payments", p)
        }
        path == "billing/receipts" && m == "GET" -> j(mapOf("rows" to filtered("billing/payments", u, q)
            .filter { q["unmatched"] != "1" || it.i("invoice_id") == 0 }.sortedByDescending { it.s("at") }.map { out("billing/payments", it) }))
        path == "billing/statement" && m == "GET" -> j(mapOf("rows" to statement(u, q)))
        path == "billing/wht" && m == "GET" -> j(mapOf("rows" to feeWht(u, q).map { out("billing/invoices", it) }))
        path == "billing/wht/return" && m == "GET" -> file("WHT-on-fees.csv",
            csv(listOf("Invoice", "Date", "Withholder PIN", "Withholder", "Fee", "Rate", "WHT", "Certificate"), feeWht(u, q).map {
                val c = find("r/clients", it.i("tenant_id"))
                listOf(it.s("number"), it.s("issue_date"), c.s("kra_pin"), c.s("name"), it.s("fee_amount"), it.s("wht_rate"), it.s("wht"), it.s("wht_cert_no"))
            }))

        path == "mpesa/stk" && m == "POST" -> {
            need(u, FINANCE)
            val inv = one("billing/invoices", b.i("invoice_id"), u)
            if (inv.s("status") !in OPEN) throw conflict("Only an issued invoice can be paid.")
            // Real M-Pesa STK Push only sends a prompt to the phone and reports the outcome later
            // in a callback that carries an M-Pesa receipt number. Here the whole invoice balance
            // is recorded as paid at once, with no confirmation from the customer, under a
            // reference made locally from System.nanoTime() in base 36.
            payment(u, inv, inv.i("tenant_id"), "mpesa_stk", "SIM" + System.nanoTime().toString(36).uppercase(), phone(b), inv.d("balance"))
        }
        path == "mpesa/c2b" && m == "POST" -> {
            need(u, FINANCE)
            val ph = phone(b)
            val amt = amount(b)
            // Real M-Pesa C2B payments arrive as confirmation callbacks to a registered URL; here
            // a finance user posts them. The duplicate check looks at every stored payment's
            // reference, bank ones included. The payment goes to the first open invoice whose
            // number equals bill_ref and whose balance covers the amount; with no such invoice it
            // is stored without a tenant_id.
            if (lists.getValue("billing/payments").any { it.s("reference") == b.s("trans_id") }) throw conflict("Payment ${b.s("trans_id")} was already received.")
            val inv = lists.getValue("billing/invoices").firstOrNull { it.s("number") == b.s("bill_ref") && it.s("status") in OPEN && it.d("balance") >= amt }
            payment(u, inv, inv?.i("tenant_id") ?: 0, "mpesa", b.s("trans_id"), ph, amt)
        }
        else -> null
    }
}

private fun conflict(msg: String) = HttpError(409, msg, code = "conflict")
private fun bad(field: String, msg: String): Nothing = throw HttpError(422, msg, listOf(field to msg), "invalid")
private fun HrServer.need(u: Row, roles: Set<String>) { if (u.s("role") !in roles) throw forbidden() }
private fun csv(head: List<String>, rows: List<List<String>>) =
    (listOf(head) + rows).joinToString("\n") { r -> r.joinToString(",") { if (',' in it) "\"$it\"" else it } }

private fun amount(b: JsonObject) = b.s("amount").toDoubleOrNull()?.takeIf { it > 0 } ?: bad("amount", "Enter an amount above 0.")
private fun HrServer.phone(b: JsonObject) = digits(b.s("phone")).takeIf { it.matches(Regex("254[17]\\d{8}")) }
    ?: bad("phone", "Enter a Kenyan phone number like 0712 345 678.")

// ---------------------------------------------------------------- casuals

private fun HrServer.casual(u: Row, id: Int): Row { need(u, CASUAL_OPS); return one("casual/payments", id, u) }

private fun HrServer.newCasual(u: Row, b: JsonObject): JsonElement {
    need(u, CASUAL_OPS)
    val p = find("r/payees", b.i("payee_id"))?.takeIf { u.i("tenant_id") == 0 || it.i("tenant_id") == u.i("tenant_id") }
        ?: bad("payee_id", "Choose a payee.")
    if (b.d("gross") <= 0) bad("gross", "Enter the gross fee.")
    val body = JsonObject(b + mapOf("tenant_id" to j(p.i("tenant_id")), "name" to j(p.s("name")), "payee_name" to j(p.s("name")),
        "payee_kind" to j(p.s("kind")), "kra_pin" to j(p.s("kra_pin")), "phone" to j(b.s("phone").ifEmpty { p.s("phone") }), "gross" to j(b.d("gross")),
        "period" to j(b.s("work_from").take(7).ifEmpty { day().take(7) })))
    val made = create(u, "casual/payments", body) as JsonObject
    withhold(made)
    return out("casual/payments", find("casual/payments", made.i("id"))!!)
}

/** Each of the payee's payments of the month: WHT once the month's gross reaches Ksh 24,000 (as the Casuals page states); net = gross − WHT. */
private fun HrServer.withhold(p: Map<String, JsonElement>) {
    val month = lists.getValue("casual/payments").filter { it.i("payee_id") == p.i("payee_id") && it.s("period") == p.s("period") }
    val rate = if (month.sumOf { it.d("gross") } >= 24000) WHT else 0
    month.forEach { it["wht_rate"] = j(rate); it["wht"] = j(it.d("gross") * rate / 100); it["net"] = j(it.d("gross") - it.d("wht")) }
}

/** Approved payments go into a prepared M-Pesa batch (one company's) that finance releases. */
private fun HrServer.payCasual(u: Row, b: JsonObject): JsonElement {
    val rows = b.ids().map { casual(u, it) }
    if (rows.isEmpty()) bad("ids", "Choose the payments to pay.")
    rows.firstOrNull { it.s("status") != "approved" }?.let { throw conflict("Approve ${it.s("name")}'s payment first: only approved payments can be paid.") }
    val tenant = rows.map { it.i("tenant_id") }.distinct().singleOrNull() ?: throw conflict("Pay one company's payments at a time.")
    val amt = { r: Row -> if (r.containsKey("net")) r.d("net") else r.d("gross") }
    val client = find("r/clients", tenant)
    val batch = add(lists.getValue("mpesa/batches"), mapOf("tenant_id" to tenant, "kind" to "casual", "title" to "Casual fees ${rows[0].s("period")}",
        "purpose" to "Casual fees", "month" to rows[0].s("period"), "total" to rows.sumOf(amt), "count" to rows.size, "status" to "prepared",
        "prepared_by" to u.i("id"), "prepared_by_name" to u.s("name")))
    rows.forEach { r ->
        add(lists.getValue("mpesa/payments"), mapOf("batch_id" to batch.i("id"), "tenant_id" to tenant, "casual_payment_id" to r.i("id"),
            "name" to r.s("name"), "beneficiary" to r.s("name"), "phone" to r.s("phone"), "destination" to r.s("phone"), "kind" to "casual",
            "amount" to amt(r), "status" to "pending", "receipt" to "", "result_desc" to ""))
        r["status"] = j("processing"); r["batch_id"] = j(batch.i("id"))
    }
    raiseApproval(u, "b2c_release", batch, "M-Pesa payout: ${batch.s("title")}, ${client.s("name")}, ${rows.size} people", batch.d("total"))
    return j(mapOf("batch_id" to batch.i("id"), "rows" to rows.map { out("casual/payments", it) }))
}

private fun HrServer.filing(tenant: Int, period: String) =
    lists.getValue("casual/wht").firstOrNull { it.i("tenant_id") == tenant && it.s("period") == period }

/** The month's fees and WHT per payee. */
private fun HrServer.casualWht(u: Row, q: Map<String, String>) =
    filtered("casual/payments", u, q).groupBy { it.i("tenant_id") to it.i("payee_id") }.map { (k, ps) ->
        mapOf("id" to k.second, "payee_id" to k.second, "tenant_id" to k.first, "name" to ps[0].s("name"), "kra_pin" to ps[0].s("kra_pin"),
            "payments" to ps.size, "gross" to ps.sumOf { it.d("gross") }, "wht" to ps.sumOf { it.d("wht") }, "net" to ps.sumOf { it.d("net") },
            "prn" to filing(k.first, q["period"].orEmpty())?.s("prn"))
    }

private fun HrServer.fileWht(u: Row, q: Map<String, String>, b: JsonObject): JsonElement {
    need(u, CASUAL_OPS)
    val tenant = u.i("tenant_id").takeIf { it != 0 } ?: q["client"]?.toIntOrNull() ?: 0
    val period = b.s("period")
    if (tenant == 0) bad("tenant_id", "Choose a company.")
    if (b.s("prn").isBlank()) bad("prn", "Enter the PRN from iTax.")
    if (filing(tenant, period) != null) throw conflict("WHT for $period is already filed.")
    val wht = casualWht(u, mapOf("client" to "$tenant", "period" to period)).sumOf { it["wht"] as Double }
    return JsonObject(add(lists.getValue("casual/wht"), mapOf("tenant_id" to tenant, "period" to period, "prn" to b.s("prn"), "amount" to wht,
        "filed_by_name" to u.s("name"), "filed_at" to stamp())))
}

private fun HrServer.certificate(u: Row, q: Map<String, String>): JsonElement {
    val p = one("r/payees", q["payee"]?.toIntOrNull() ?: 0, u)
    val client = find("r/clients", p.i("tenant_id"))
    val pays = filtered("casual/payments", u, mapOf("payee" to p.s("id"), "period" to q["period"].orEmpty()))
    val payee = p + mapOf("withholder" to j(client.s("name")), "withholder_pin" to j(client.s("kra_pin"))) +
        (filing(p.i("tenant_id"), q["period"].orEmpty())?.let { mapOf("prn" to it["prn"]!!) } ?: emptyMap())
    return j(mapOf("payee" to payee, "payments" to pays.map { out("casual/payments", it) }))
}

// ---------------------------------------------------------------- invoices

private fun HrServer.vatRate() = objects["billing/rates"].d("vat_rate")

/** A draft with its lines priced: amount = qty × unit price, VAT at the seeded rate; the company withholds WHT on the fee (the Fee WHT card). */
private fun HrServer.newInvoice(u: Row, client: Int, due: String, period: String, lines: List<JsonObject>): JsonElement {
    if (find("r/clients", client) == null) bad("client_id", "Choose a company.")
    if (lines.isEmpty() || lines.any { it.d("qty") <= 0 || it["unit_price"].s().toDoubleOrNull() == null })
        bad("lines", "Give every line a quantity and a unit price.")
    val priced = lines.map { l ->
        val item = find("r/bill-items", l.i("item_id"))
        val amt = l.d("qty") * l.d("unit_price")
        mapOf("item_id" to l.i("item_id"), "description" to l.s("description").ifEmpty { item.s("name") }, "kra_item_code" to item.s("kra_item_code"),
            "qty" to l["qty"], "unit_price" to l["unit_price"], "amount" to amt, "vat" to amt * vatRate() / 100)
    }
    val sub = priced.sumOf { it["amount"] as Double }
    val vat = priced.sumOf { it["vat"] as Double }
    val inv = add(lists.getValue("billing/invoices"), mapOf("tenant_id" to client, "client_id" to client, "period" to period.ifEmpty { day().take(7) },
        "due_date" to due.ifEmpty { java.time.LocalDate.parse(day()).plusDays(14).toString() }, "subtotal" to sub, "vat" to vat, "total" to sub + vat,
        "paid" to 0, "credited" to 0, "balance" to sub + vat, "staff_costs" to 0, "fee_amount" to sub, "wht" to sub * WHT / 100, "status" to "draft",
        "wht_rate" to WHT, "wht_status" to "pending", "etims_status" to "", "lines" to priced))
    inv["number"] = j("DRAFT-${inv.i("id")}")
    audit(u, "billing/invoices.create", "billing/invoices", inv, null)
    return out("billing/invoices", inv)
}

/** A draft for every company billed for [month] that has none yet, priced by its billing model. */
private fun HrServer.generate(u: Row, month: String): JsonElement {
    need(u, FINANCE)
    if (!month.matches(Regex("\\d{4}-\\d{2}"))) bad("month", "Enter the month as YYYY-MM.")
    val item = lists.getValue("r/bill-items").first()
    val made = lists.getValue("r/clients").filter { c ->
        c.s("archived_at").isEmpty() && lists.getValue("billing/invoices").none { it.i("tenant_id") == c.i("id") && it.s("period") == month }
    }.mapNotNull { c ->
        val staff = lists.getValue("r/employees").count { it.i("tenant_id") == c.i("id") && it.s("status") == "active" }
        val line = mapOf("item_id" to item.i("id"), "unit_price" to c["billing_rate"]) + when (c.s("billing_model")) {
            "per_employee" -> mapOf("description" to "${item.s("name")}, $staff employees", "qty" to staff)
            "retainer" -> mapOf("description" to "Monthly retainer", "qty" to 1)
            // billing_rate % of the gross of the company's run for the month; no run, no fee.
            "percent_payroll" -> lists.getValue("payroll/runs").lastOrNull { it.i("tenant_id") == c.i("id") && it.s("period") == month }?.let { run ->
                mapOf("description" to "Payroll fee, ${c.s("billing_rate")}% of Ksh ${"%,.0f".format(run.d("gross"))}", "qty" to 1,
                    "unit_price" to round2(run.d("gross") * c.d("billing_rate") / 100))
            } ?: return@mapNotNull null
            else -> return@mapNotNull null
        }
        // Nothing to bill without a rate or staff.
        if (c.d("billing_rate") <= 0 || line["qty"] == 0) return@mapNotNull null
        newInvoice(u, c.i("id"), "", month, listOf(j(line) as JsonObject))
    }
    return j(mapOf("rows" to made))
}

private fun HrServer.issue(u: Row, inv: Row): JsonElement {
    if (inv.s("status") != "draft") throw conflict("Only a draft can be issued.")
    val year = day().take(4)
    val last = lists.getValue("billing/invoices").mapNotNull { it.s("number").takeIf { s -> s.startsWith("INV-$year-") }?.substringAfterLast('-')?.toIntOrNull() }.maxOrNull() ?: 0
    inv["number"] = j("INV-$year-%04d".format(last + 1))
    applyVerb(u, "billing/invoices", inv, "issue", JsonObject(emptyMap()))
    settle(inv); etims(inv)
    return out("billing/invoices", inv)
}

/** What the invoice owes: total less payments, approved credit notes and a certified WHT. */
private fun HrServer.settle(inv: Row) {
    val id = inv.i("id")
    val paid = lists.getValue("billing/payments").filter { it.i("invoice_id") == id }.sumOf { it.d("amount") }
    val credited = lists.getValue("billing/credit-notes").filter { it.i("invoice_id") == id && it.s("status") == "approved" }.sumOf { it.d("amount") }
    val wht = if (inv.s("wht_status") == "certified") inv.d("wht") else 0.0
    val balance = inv.d("total") - paid - credited - wht
    inv["paid"] = j(paid); inv["credited"] = j(credited); inv["balance"] = j(balance)
    if (inv.s("status") in OPEN) inv["status"] = j(if (balance <= 0.005) "paid" else if (paid + credited + wht > 0) "partial" else "issued")
}

/** Sends an issued invoice to eTIMS; a buyer without a KRA PIN is rejected. Every exchange is logged. */
private fun HrServer.etims(inv: Row) {
    if (inv.s("status") == "draft") throw conflict("Issue the invoice first.")
    if (inv.s("etims_status") == "accepted") throw conflict("KRA has already accepted this invoice.")
    val pin = find("r/clients", inv.i("tenant_id")).s("kra_pin")
    // Unlike real eTIMS, no request leaves this code: the only cause of rejection is an empty
    // buyer PIN, and any non-empty PIN text is accepted.
    val ok = pin.isNotEmpty()
    val no = etimsLog("invoice", inv.s("number"), inv.i("tenant_id"), ok, mapOf("invcNo" to inv.s("number"), "custTin" to pin, "totAmt" to inv.d("total")))
    inv["etims_status"] = j(if (ok) "accepted" else "rejected")
    inv["etims_error"] = j(if (ok) null else "The buyer's KRA PIN is missing.")
    if (ok) {
        inv["etims_at"] = j(stamp()); inv["etims_rcpt_no"] = j(no); inv["etims_sdc_id"] = j("KRACU0100000001")
        // With real eTIMS the receipt number, SDC id, signature and internal data come back from
        // KRA. Here the SDC id is fixed, the signature and internal data are random tokens, and
        // the receipt number is the etims-log row count plus one (see etimsLog).
        inv["etims_signature"] = j(randomToken(12).uppercase()); inv["etims_internal_data"] = j(randomToken(18).uppercase())
        inv["etims_qr_url"] = j("https://etims.kra.go.ke/common/link/etims/receipt/indexEtimsReceiptData?Data=$no")
    }
}

/** Logs one eTIMS exchange; returns the receipt number KRA gave. */
private fun HrServer.etimsLog(kind: String, ref: String, tenant: Int, ok: Boolean, request: Map<String, Any?>): String {
    val list = lists.getValue("billing/etims-log")
    val no = "${list.size + 1}"
    add(list, mapOf("at" to stamp(), "kind" to if (kind == "invoice") "saveSales" else "saveRefund", "doc_kind" to kind, "reference" to ref,
        "tenant_id" to tenant, "endpoint" to "/trnsSales/saveSales", "ok" to ok, "status" to if (ok) "accepted" else "rejected",
        "etims_code" to if (ok) "000" else "910", "error" to if (ok) "" else "Customer PIN is missing.", "request" to request,
        "response" to mapOf("resultCd" to if (ok) "000" else "910", "resultMsg" to if (ok) "It is succeeded" else "Customer PIN is missing.",
            "data" to if (ok) mapOf("rcptNo" to no, "sdcId" to "KRACU0100000001") else null)))
    return no
}

private fun HrServer.invoiceDoc(inv: Row): JsonElement {
    val c = find("r/clients", inv.i("tenant_id"))
    val pays = lists.getValue("billing/payments").filter { it.i("invoice_id") == inv.i("id") }
    return j(mapOf("seller" to objects["org"], "invoice" to out("billing/invoices", inv) + mapOf("client_pin" to j(c.s("kra_pin").ifEmpty { null }),
        "client_address" to j(c.s("address")), "client_email" to j(c.s("email")), "client_logo" to j(c.s("logo").ifEmpty { null }),
        "payments" to j(pays.map { out("billing/payments", it) }))))
}

private fun HrServer.creditNote(u: Row, b: JsonObject): JsonElement {
    need(u, FINANCE)
    val inv = one("billing/invoices", b.i("invoice_id"), u)
    if (inv.s("status") !in OPEN) throw conflict("Only an issued invoice can be credited.")
    val amt = amount(b)
    if (amt > inv.d("balance")) bad("amount", "The invoice owes only Ksh ${inv.d("balance")}.")
    if (b.s("reason").isBlank()) bad("reason", "Say what is being credited.")
    // Storing it raises its approval (see raised()).
    return create(u, "billing/credit-notes", j(mapOf("tenant_id" to inv.i("tenant_id"), "invoice_id" to inv.i("id"), "invoice_number" to inv.s("number"),
        "number" to "CN-%04d".format(lists.getValue("billing/credit-notes").size + 1), "reason" to b.s("reason"), "amount" to amt, "etims_status" to "")) as JsonObject)
}

/** An approved credit note goes to eTIMS as a refund and lowers what its invoice owes (the approvals area calls it). */
internal fun HrServer.creditApproved(cn: Row) {
    val inv = find("billing/invoices", cn.i("invoice_id")) ?: return
    cn["etims_status"] = j("accepted")
    etimsLog("credit_note", cn.s("number"), inv.i("tenant_id"), true, mapOf("orgInvcNo" to inv.s("number"), "totAmt" to cn.d("amount")))
    settle(inv)
}

// ---------------------------------------------------------------- payments received

/** A payment received; matched to [inv] when given (it must be open and owe at least the amount). */
private fun HrServer.payment(u: Row, inv: Row?, client: Int, source: String, ref: String, phone: String, amount: Double): JsonElement {
    val p = add(lists.getValue("billing/payments"), mapOf("at" to stamp(), "source" to source, "reference" to ref, "phone" to phone, "amount" to amount) +
        (if (client != 0) mapOf("tenant_id" to client, "client_id" to client) else emptyMap()))
    if (inv != null) runCatching { allocate(p, inv) }.onFailure { lists.getValue("billing/payments").remove(p); throw it }
    audit(u, "billing/payments.create", "billing/payments", p, null)
    return out("billing/payments", p)
}

private fun HrServer.allocate(p: Row, inv: Row) {
    if (inv.s("status") !in OPEN) throw conflict("${inv.s("number")} is not open for payment.")
    if (p.d("amount") > inv.d("balance") + 0.005) throw conflict("${inv.s("number")} owes only Ksh ${inv.d("balance")}.")
    p["invoice_id"] = j(inv.i("id")); p["invoice_number"] = j(inv.s("number"))
    p["tenant_id"] = j(inv.i("tenant_id")); p["client_id"] = j(inv.i("tenant_id"))
    settle(inv)
}

/** Issued invoices (charged), then payments, approved credit notes and certified WHT (credited), with the running balance. */
private fun HrServer.statement(u: Row, q: Map<String, String>): List<Map<String, Any?>> {
    val invs = filtered("billing/invoices", u, q).filter { it.s("status") != "draft" }
    val entries = invs.map { Triple(it.s("issue_date"), "Invoice ${it.s("number")}", it.d("total")) } +
        filtered("billing/payments", u, q).filter { it.containsKey("tenant_id") }.map { Triple(it.s("at"), "Payment ${it.s("reference")}", -it.d("amount")) } +
        filtered("billing/credit-notes", u, q).filter { it.s("status") == "approved" }.map { Triple(it.s("created_at"), "Credit note ${it.s("number")}", -it.d("amount")) } +
        invs.filter { it.s("wht_status") == "certified" }.map { Triple(it.s("wht_cert_date"), "WHT certificate ${it.s("wht_cert_no")}", -it.d("wht")) }
    var balance = 0.0
    return entries.sortedBy { it.first }.map { (at, detail, v) ->
        balance += v
        mapOf("at" to at, "detail" to detail, "debit" to maxOf(v, 0.0), "credit" to maxOf(-v, 0.0), "balance" to balance)
    }
}

private fun HrServer.feeWht(u: Row, q: Map<String, String>) =
    filtered("billing/invoices", u, q).filter { it.s("status") != "draft" && it.d("wht") > 0 }

