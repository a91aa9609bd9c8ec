/*
 * Renders the app's money screens in Jetpack Compose: M-Pesa payout batches, company invoices and
 * their eTIMS state, receipts and matching, statements, withholding tax on fees, credit notes, and
 * casual and consultant payments. Screens load JSON through rememberData, compute their KpiCard
 * totals on the device from the returned rows, and list the rows in Tables. Modal buttons launch
 * coroutines that post through ctx.api inside ctx.act, and most of them reload the data when act
 * returns true. Invoices, statements and WHT certificates are built as HTML strings with every
 * data value passed through esc, then wrapped by htmlPage for DocScreen, saving or printing.
 * Helpers at the end copy JavaScript number formatting and parsing, pretty-print JSON, and turn
 * text into a QR PNG data URL.
 */
package com.calrobex.bridgehr.staff

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.dateTime
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.post
import com.calrobex.bridgehr.prevPeriod
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.thisPeriod
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.DocScreen
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Grid
import com.calrobex.bridgehr.ui.KpiCard
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.P
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.TONE_OF
import com.calrobex.bridgehr.ui.TabBar
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.TextBtn
import com.calrobex.bridgehr.ui.cellText
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.esc
import com.calrobex.bridgehr.ui.htmlPage
import com.calrobex.bridgehr.ui.printHtml
import com.calrobex.bridgehr.ui.rememberData
import com.calrobex.bridgehr.ui.saveDocument
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.floor
import com.calrobex.bridgehr.ui.mono
import com.calrobex.bridgehr.ui.Cell

/** Invoice statuses that still have a balance to collect. */
private val OPEN_INV = setOf("issued", "partial")
/**
 * Status is compared as a whole string, so a missing status never counts as open.
 */
internal fun isOpen(r: JsonObject) = r.str("status") in OPEN_INV

/** Casual payment statuses that have not been paid out yet. */
internal val UNPAID_CASUAL = setOf("draft", "approved")

// ── Payouts ───────────────────────────────────────────────────
@Composable
fun Payouts() {
    // Lists every payout batch for the selected client; each row's Open button goes to that
    // batch's own screen, PayoutBatch.
    val ctx = LocalApp.current
    // ctx.client goes into the path through cq and is also passed as a separate argument, so the
    // list is tied to the client that is selected.
    val d = rememberData(cq("/v1/mpesa/batches", ctx.client), ctx.client)
    Page("M-Pesa payouts", "MPESA",
        "Salaries and casual fees sent by B2C. One person prepares a batch; a different person releases it.") {
        Card("Batches") {
            // The Table columns follow the order of the Cell list; "total" is the only column that
            // is right-aligned.
            Table(d, right = setOf("total"), actions = { row -> Btn("Open", small = true) { ctx.go("/payouts/view/${row.int("id")}") } }) { row ->
                listOf(
                    Cell(label(row.str("kind"))),
                    Cell(row.str("title")),
                    Cell(monthName(row.str("month"))),
                    Cell(num(row, "total")),
                    Cell(row.str("client_name")),
                    Cell(row.str("prepared_by_name")),
                    Cell(label(row.str("status"))),
                )
            }
        }
    }
}

// ── Payout batch ────────────────────────────────────
@Composable
fun PayoutBatch(id: Int) {
    val ctx = LocalApp.current
    val me = ctx.me
    // The batch id is passed as a second argument next to the path, so each batch has its own
    // data.
    val d = rememberData("/v1/mpesa/batches/$id", id)
    // status is null until the response arrives or when it has no batch object, and it is also the
    // key of the polling effect below.
    val status = d.obj.obj("batch")?.str("status")
    // While M-Pesa is still working through a released batch, keep refreshing it
    LaunchedEffect(status) {
        // status is captured when the effect starts, so the loop never stops by itself. It ends
        // only when a reload returns a different status, which recomposes with a new key and
        // cancels this coroutine.
        while (status == "released") { delay(2500); d.reload() }
    }
    val obj = d.data as? JsonObject
    // Returning early here means none of the UI below is composed until a JSON object has loaded;
    // the error text takes the place of "Loading…" when there is one.
    if (obj == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val batch = obj.obj("batch") ?: JsonObject(emptyMap())
    val payments = obj.arr("payments")
    // The maker is whoever prepared the batch. This is compared with the signed-in user so that
    // person cannot also release it.
    val maker = batch.int("prepared_by") == me.id
    // A checker needs either of the two finance roles. Release is offered only to a checker who is
    // not the maker, so one user cannot both prepare and release a batch.
    val checker = me.hasRole("bridge_admin", "bridge_finance")

    // Counts payments with exactly this status. For example, payments paid, paid and failed give
    // n("paid") = 2 and n("failed") = 1.
    fun n(s: String) = payments.count { it.str("status") == s }

    // Releasing works by finding this batch's pending "b2c_release" approval and deciding it. If
    // no approval matches, the function returns without a message.
    suspend fun release() {
        val approvals = try {
            ctx.api.get("/v1/approvals").rows()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops when it is cancelled; any
            // other failure becomes a danger toast and ends the release.
            throw e
        } catch (e: Exception) {
            ctx.toast(e.errorText(), "danger"); return
        }
        // Matching needs both the kind and the entity_id, because approvals for other batches or
        // other kinds come back in the same list.
        val pending = approvals.firstOrNull { it.str("kind") == "b2c_release" && it.int("entity_id") == id }
            ?: return
        // The counts are refreshed as well as the batch, because deciding the approval removes it
        // from whatever pending counts ctx keeps.
        if (ctx.act("Released. Sending to M-Pesa…") { ctx.api.post("/v1/approvals/${pending.int("id")}/decide") }) {
            d.reload(); ctx.refreshCounts()
        }
    }

    // The subtitle names the releaser and the release time only when the batch has a
    // released_by_name key.
    Page(batch.str("title"), "MPESA · ${batch.str("client_name")}",
        "Prepared by ${batch.str("prepared_by_name")} · ${dateTime(batch.str("created_at"))}" +
            if (batch.has("released_by_name")) " · released by ${batch.str("released_by_name")} " +
                dateTime(batch.str("released_at")) else "",
        actions = {
            if (batch.str("status") == "prepared" && checker && !maker)
                Btn("Release and pay") { ctx.scope.launch { release() } }
        }
    ) {
        // Paid and Failed are counted from the payment rows on the device, not taken from batch
        // totals.
        Grid(4) {
            KpiCard("Total", "Ksh " + ksh(batch["total"], 2))
            KpiCard("Recipients", payments.size.toString())
            KpiCard("Paid", n("paid").toString())
            KpiCard("Failed", n("failed").toString())
        }
        Card("Recipients") {
            // A failed payment of a batch M-Pesa has finished with can be sent again.
            Table(payments, right = setOf("amount"), actions = { r ->
                if (r.str("status") == "failed" && batch.str("status") != "released")
                    Btn("Retry", small = true) { if (ctx.act("Retrying.") { ctx.api.post("/v1/mpesa/payments/${r.int("id")}/retry") }) d.reload() }
            }) { r ->
                listOf(
                    Cell(r.str("beneficiary")),
                    Cell(label(r.str("kind"))),
                    Cell(r.str("destination")),
                    Cell(num(r, "amount")),
                    Cell(label(r.str("status"))),
                )
            }
        }
        // This note appears only to a finance user who prepared the batch, which is exactly the
        // case where the release button is hidden.
        if (batch.str("status") == "prepared" && checker && maker)
            P("A different person must release this batch.")
    }
}

// ── Invoices ───────────────────────────────────────────────────
@Composable
fun Invoices() {
    val ctx = LocalApp.current
    // The tab is held in remember, so it returns to "invoices" when this screen leaves
    // composition.
    var tab by remember { mutableStateOf("invoices") }
    val finance = ctx.me.hasRole("bridge_admin", "bridge_finance")

    Page("Invoices & eTIMS", "ETIMS · BILL",
        (if (ctx.me.isBridge) "Your" else ctx.me.orgName("Your HR provider") + "'s") +
            " invoices to companies, sent to KRA eTIMS when issued and paid by M-Pesa paybill, STK push or bank.") {
        // The etims tab exists only for the finance roles. Other users never get a TabBar entry
        // that would set tab to "etims".
        TabBar(listOf("invoices", "receipts", "statement", "wht", "credits") +
            if (finance) listOf("etims") else emptyList(), tab) { tab = it }
        // Any tab that is not listed is read as "invoice-<id>". For example, "invoice-42" opens
        // InvoiceDoc(42), and a tab whose rest is not a number shows nothing.
        when (tab) {
            // The document opens full screen: inside this scrolling page it would get no height.
            "invoices" -> InvoiceList(onPick = { ctx.go("/invoices/view/$it") })
            "receipts" -> Receipts()
            "statement" -> Statement()
            "wht" -> FeeWht()
            "credits" -> Credits()
            "etims" -> EtimsLog()
            else -> tab.removePrefix("invoice-").toIntOrNull()?.let { InvoiceDoc(it) }
        }
    }
}

/**
 * Shows KPIs and the invoice table for the selected client, plus finance-only modals for
 * generating a month's invoices and creating one by hand. Picking an invoice is passed to onPick
 * and not handled here.
 */
@Composable
private fun InvoiceList(onPick: (Int) -> Unit) {
    val ctx = LocalApp.current
    val d = rememberData(cq("/v1/billing/invoices", ctx.client), ctx.client)
    var genOpen by remember { mutableStateOf(false) }
    var newOpen by remember { mutableStateOf(false) }
    // The billing month starts at prevPeriod(), so generation by default covers the month before
    // the current one.
    var period by remember { mutableStateOf(prevPeriod()) }
    var genResult by remember { mutableStateOf<String?>(null) }
    val finance = ctx.me.hasRole("bridge_admin", "bridge_finance")
    // With no rows loaded yet, every KPI below works on an empty list and shows zero.
    val rows = d.rows ?: emptyList()

    Grid(4) {
        KpiCard("Invoices", rows.size.toString())
        KpiCard("Open", rows.count { isOpen(it) }.toString())
        // Receivable adds the balances of open invoices only. For example, an issued invoice with
        // balance 1000, a partial one with 250 and a paid one with 0 give 1250.
        KpiCard("Receivable", "Ksh " + ksh(rows.filter { isOpen(it) }.sumOf { num(it, "balance") }, 2))
        KpiCard("Drafts", rows.count { it.str("status") == "draft" }.toString())
    }
    // The actions slot is null for non-finance users, so those users get neither button.
    Card("Invoices",
        actions = if (finance) {
            {
                Btn("Generate monthly invoices") { genOpen = true }
                Btn("New invoice", ghost = true) { newOpen = true }
            }
        } else null
    ) {
        Table(d, right = setOf("subtotal", "total", "balance"),
            actions = { r -> TextBtn("Open") { onPick(r.int("id")) } }
        ) { r ->
            listOf(
                Cell(r.str("number"), "mono"),
                Cell(r.str("client_name")),
                Cell(r.str("period")),
                Cell(num(r, "subtotal")),
                Cell(label(r.str("etims_status"))),
                Cell(label(r.str("status"))),
            )
        }
    }

    // The form sends period exactly as typed, without checking it against the YYYY-MM hint.
    if (genOpen) Modal("Generate monthly invoices", { genOpen = false }, false, {
        Btn("Generate monthly invoices") {
            ctx.scope.launch {
                // made starts at 0 and is set inside the act block from the number of rows the
                // generate call returns. The result message is set only when act returns true.
                var made = 0
                if (ctx.act(null) {
                    made = ctx.api.post("/v1/billing/invoices/generate", mapOf("month" to period)).rows().size
                }) { genOpen = false; d.reload(); genResult = "$made invoices created for ${monthName(period)}." }
            }
        }
        TextBtn("Cancel") { genOpen = false }
    }) {
        Field({}, "Billing month", "YYYY-MM", period, { period = it })
    }

    // genResult is copied to a local val so it can be smart-cast to non-null for the result modal.
    val result = genResult
    if (result != null) Modal("Generate monthly invoices", { genResult = null }, false, {
        Btn("Done") { genResult = null }
    }) {
        P(result)
    }

    // Creating an invoice closes the modal and then passes the new id to onPick, which the
    // Invoices screen uses to navigate to it.
    if (newOpen) NewInvoice({ newOpen = false }) { newOpen = false; onPick(it) }
}

/**
 * Collects the company, the due date and the line quantities and prices for a new invoice. Saving
 * and the totals footer are done by NewInvoiceActions, which gets the state holders and the line
 * list.
 */
@Composable
private fun NewInvoice(onClose: () -> Unit, onCreated: (Int) -> Unit) {
    val ctx = LocalApp.current
    // The MutableState objects themselves are passed to NewInvoiceActions, so it can read what the
    // form holds when the user saves.
    val clientState = remember { mutableIntStateOf(ctx.client) }
    var client by clientState
    val dueState = remember { mutableStateOf(LocalDate.now().plusDays(14L).toString()) }
    var due by dueState
    var nextKey by remember { mutableLongStateOf(1L) }
    // Lines live in a snapshot state list, so adding or replacing a line recomposes the form and
    // recalculates the total.
    val lines = remember { mutableStateListOf(MoneyInvLine(0L)) }
    // The total is recalculated on every composition with jsNumber. A blank field counts as 0 and
    // non-numeric text makes the total NaN. For example, qty "2" and price "1500" add 3000.
    var total = 0.0
    for (l in lines) total += jsNumber(l.qty) * jsNumber(l.unitPrice)

    // Lines are found by their stable key, not their position. The copy replaces the element,
    // which is what triggers recomposition. An unknown key changes nothing.
    fun upd(key: Long, f: (MoneyInvLine) -> MoneyInvLine) {
        val i = lines.indexOfFirst { it.key == key }
        if (i >= 0) lines[i] = f(lines[i])
    }

    // Subtotal, VAT and Save draft come from NewInvoiceActions.
    Modal("New invoice", onClose, true, { NewInvoiceActions(total, onClose, ctx, dueState, clientState, lines, onCreated)(this) }) {
        // A company field that is not a number stores 0, and 0 is shown as an empty field.
        Field({}, "Company", null, if (client != 0) client.toString() else "", { client = it.toIntOrNull() ?: 0 })
        Field({}, "Due date", "YYYY-MM-DD", due, { due = it })
        for (l in lines) {
            Field({}, "Qty", null, l.qty, { v -> upd(l.key) { it.copy(qty = v) } })
            Field({}, "Unit price", "Ksh", l.unitPrice, { v -> upd(l.key) { it.copy(unitPrice = v) } })
        }
        // The first line has key 0 and nextKey starts at 1, so keys never repeat inside this form.
        TextBtn("Add line") { lines.add(MoneyInvLine(nextKey)); nextKey++ }
    }
}

// ── Invoice document ───────────────────────────────────────────
@Composable
fun InvoiceDoc(id: Int) {
    // Shows one invoice as an HTML document, with finance-only toolbar actions that depend on its
    // status. These are M-Pesa STK push, credit note, WHT certificate, eTIMS retry, issue and
    // delete. Each action opens a modal whose fields are cleared when it opens.
    val ctx = LocalApp.current
    val context = LocalContext.current
    val d = rememberData("/v1/billing/invoices/$id", id)
    var payOpen by remember { mutableStateOf(false) }
    var credOpen by remember { mutableStateOf(false) }
    var certOpen by remember { mutableStateOf(false) }
    var payPhone by remember { mutableStateOf("") }
    var credAmt by remember { mutableStateOf("") }
    var credNote by remember { mutableStateOf("") }
    var certNo by remember { mutableStateOf("") }
    var certPrn by remember { mutableStateOf("") }
    var certDate by remember { mutableStateOf("") }

    val obj = d.data as? JsonObject
    val qrSrc = obj?.obj("invoice")?.str("etims_qr_url") ?: ""
    // qr starts as "" and is filled by qrDataUrl when the eTIMS QR URL changes. The HTML below is
    // keyed on qr, so the document is rebuilt once the image is ready.
    val qr by produceState("", qrSrc) { value = qrDataUrl(qrSrc) }

    // While the STK prompt is open, keep refreshing so the payment shows up
    LaunchedEffect(payOpen, obj != null) {
        // Polling runs every 4 seconds only while the pay modal is open and data has loaded.
        // Closing the modal changes a key and cancels the loop.
        while (payOpen && obj != null) { delay(4000); d.reload() }
    }

    // The QR state and the polling effect are created above this early return, so they are set up
    // while the invoice is still loading.
    if (obj == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val seller = obj.obj("seller") ?: JsonObject(emptyMap())
    val inv = obj.obj("invoice") ?: JsonObject(emptyMap())
    val finance = ctx.me.hasRole("bridge_admin", "bridge_finance")
    // live is true only for issued or partial invoices. Payment, credit and WHT actions are
    // offered only on these.
    val live = OPEN_INV.contains(inv.str("status"))
    // The HTML string is rebuilt only when the loaded object or the QR image changes, not on every
    // recomposition.
    val html = remember(obj, qr) { invoiceHtml(inv, seller, qr) }

    DocScreen(html, toolbar = {
        if (finance && live) {
            Btn("Pay with M-Pesa") { payPhone = ""; payOpen = true }
            TextBtn("Credit note") { credAmt = ""; credNote = ""; credOpen = true }
            // The WHT certificate action exists only when the invoice carries withholding above
            // zero.
            if (num(inv, "wht") > 0) TextBtn("Record WHT certificate") {
                certNo = ""; certPrn = ""; certDate = ""; certOpen = true
            }
            // Retry is offered for every eTIMS state except "accepted", and is shown only on open
            // invoices.
            if (inv.str("etims_status") != "accepted") TextBtn("Retry eTIMS") {
                ctx.scope.launch {
                    if (ctx.act(null) { ctx.api.post("/v1/billing/invoices/$id/etims") }) d.reload()
                }
            }
        }
        if (finance && inv.str("status") == "draft") {
            // The issue and delete actions are given ctx and the id instead of local state. Only
            // issue also gets d.
            Btn("Issue & send to KRA") { issueInvoiceAction(ctx, d, id) }
            Btn("Delete draft", "danger") { deleteInvoiceDraftAction(ctx, id) }
        }
        TextBtn("Print / save PDF") { ctx.scope.launch { printInvoice(context, html, inv) } }
    })

    if (payOpen) Modal("Pay with M-Pesa", { payOpen = false }, false, {
        Btn("Send STK push") {
            // A blank phone stops the push with a warning before any request is made.
            if (payPhone.isBlank()) { ctx.toast("Enter a Kenyan phone number", "warn"); return@Btn }
            // The toast and payOpen = false run inside the act block after the post, so a failing
            // post leaves the modal open.
            ctx.scope.launch { ctx.act(null) {
                ctx.api.post("/v1/mpesa/stk", mapOf("invoice_id" to id, "phone" to payPhone))
                ctx.toast("STK push sent"); payOpen = false
            } }
        }
        TextBtn("Cancel") { payOpen = false }
    }) {
        Field({}, "Buyer's phone", "07XX XXX XXX", payPhone, { payPhone = it }, help = "The customer approves the M-Pesa prompt on their phone.")
        // The amount shown is the invoice's current balance, which the polling above keeps up to
        // date.
        P("Paying Ksh ${ksh(inv["balance"], 2)} for ${inv.str("number")} to paybill ${seller.str("paybill")}.")
    }

    if (certOpen) Modal("Record WHT certificate", { certOpen = false }, false, {
        Btn("Record certificate") {
            // certOpen is cleared inside the block after the post, and the invoice reloads only
            // when act returns true.
            ctx.scope.launch { if (ctx.act(null) {
                ctx.api.post("/v1/billing/invoices/$id/wht", mapOf(
                    "cert_no" to certNo, "prn" to certPrn, "cert_date" to certDate))
                certOpen = false
            }) d.reload() }
        }
    }) {
        P("WHT of Ksh ${ksh(inv["wht"], 2)} on ${inv.str("number")}.")
        Field({}, "Certificate no.", null, certNo, { certNo = it })
        Field({}, "Payment reference no. (PRN)", null, certPrn, { certPrn = it })
        Field({}, "Certificate date", "YYYY-MM-DD", certDate, { certDate = it })
    }

    if (credOpen) Modal("Credit note", { credOpen = false }, false, {
        Btn("Issue credit note") {
            // After a credit note is created the invoice is not reloaded here.
            ctx.scope.launch { ctx.act(null) {
                ctx.api.post("/v1/billing/credit-notes", mapOf(
                    "invoice_id" to id, "amount" to credAmt, "reason" to credNote))
                ctx.toast("Credit note created"); credOpen = false
            } }
        }
    }) {
        Field({}, "Amount", "Ksh", credAmt, { credAmt = it })
        Field({}, "Reason", "What is being credited", credNote, { credNote = it })
    }
}

/** Invoice document HTML. */
private fun invoiceHtml(inv: JsonObject, seller: JsonObject, qr: String): String {
    // Draft invoices get a different title, and they leave out the balance row and the eTIMS
    // status block.
    val isDraft = inv.str("status") == "draft"
    return buildString {
        // Summary rows put the label across the first five columns and the value under the sixth,
        // Amount, column of the line table.
        fun sumRow(label: String, v: String, bold: Boolean = false) {
            append("<tr${if (bold) " class=\"docTotal\"" else ""}><td colspan=\"5\" class=\"r\">$label</td><td class=\"r\">$v</td></tr>")
        }
        append("<style>.kv dd{overflow-wrap:anywhere}</style><div class=\"doc\"><div class=\"docHead\"><div style=\"display:flex;gap:12px;align-items:center\">")
        // The seller logo string goes into the img src only through esc.
        if (seller.has("logo")) append("<img src=\"${esc(seller.str("logo"))}\" alt=\"\" style=\"object-fit:contain\">")
        append("<div><h2>${esc(seller.str("name"))}</h2><div class=\"small\">${esc(seller.str("address"))} · ${esc(seller.str("phone"))} · ${esc(seller.str("email"))}<br>KRA PIN ${esc(seller.str("kra_pin"))}</div></div>")
        append("</div>")
        append("<div style=\"text-align:right\"><div class=\"docTitle\">${if (isDraft) "Draft invoice" else "Tax invoice"}</div><b class=\"mono\" style=\"font-size:16px\">${esc(inv.str("number"))}</b>")
        append("<div class=\"small\">Issued ${esc(date(inv.str("issue_date")))} · Due ${esc(date(inv.str("due_date")))}</div><div style=\"margin-top:4px\">${pillHtml(inv.str("status"))}</div></div>")
        append("</div><div class=\"docCols\"><div>")
        if (inv.has("client_logo")) append("<img src=\"${esc(inv.str("client_logo"))}\" alt=\"\" style=\"height:40px;max-width:140px;object-fit:contain;margin-bottom:6px\">")
        append("<div class=\"small muted\">Bill to</div><b>${esc(inv.str("client_name"))}</b>")
        // A missing or null client_pin prints "not yet provided" instead of an empty value.
        append("<div class=\"small\">KRA PIN ${esc(inv.strOr("client_pin", "not yet provided"))}<br>${esc(inv.str("client_address"))}<br>${esc(inv.str("client_email"))}</div>")
        append("</div>")
        append("<div style=\"text-align:right\"><div class=\"small muted\">Pay by M-Pesa</div><div>Paybill <b class=\"mono\">${esc(seller.str("paybill"))}</b></div><div>Account <b class=\"mono\">${esc(inv.str("number"))}</b></div></div>")
        append("</div><table class=\"docTable\"><thead><tr><th>Description</th><th>Item code</th><th class=\"r\">Qty</th><th class=\"r\">Unit price</th><th class=\"r\">VAT</th><th class=\"r\">Amount</th></tr></thead><tbody>")
        // Each line's quantity uses jsNum, so 2.0 prints as "2" while money columns go through ksh
        // with 2 decimals.
        for (l in inv.arr("lines")) {
            append("<tr><td>${esc(l.str("description"))}</td><td class=\"mono\">${esc(l.str("kra_item_code"))}</td><td class=\"r\">${jsNum(num(l, "qty"))}</td>")
            append("<td class=\"r\">${ksh(l["unit_price"], 2)}</td><td class=\"r\">${ksh(l["vat"], 2)}</td><td class=\"r\">${ksh(l["amount"], 2)}</td></tr>")
        }
        sumRow("Subtotal", ksh(inv["subtotal"], 2))
        sumRow("VAT 16%", ksh(inv["vat"], 2))
        sumRow("Total (Ksh)", ksh(inv["total"], 2), bold = true)
        // The WHT rows appear only when wht is above zero, and the rate comes from the invoice
        // instead of being fixed.
        if (num(inv, "wht") > 0) sumRow("Less WHT ${jsNum(num(inv, "wht_rate"))}% on fee of ${ksh(inv["fee_amount"], 2)} (the company pays this to KRA)", "−${ksh(inv["wht"], 2)}")
        // The amount payable is total minus WHT. For example, a total of 116000 with WHT of 5000
        // shows 111000.
        if (num(inv, "wht") > 0) sumRow("Amount payable to ${esc(seller.str("name").ifEmpty { "the provider" })}",
            ksh(num(inv, "total") - num(inv, "wht"), 2), bold = true)
        if (num(inv, "credited") > 0) sumRow("Credit notes", "−${ksh(inv["credited"], 2)}")
        if (num(inv, "paid") > 0) sumRow("Paid", "−${ksh(inv["paid"], 2)}")
        // This row prints the server's balance field as it is, without recalculating it from the
        // rows above.
        if (!isDraft) sumRow("Balance due", ksh(inv["balance"], 2), bold = true)
        append("</tbody></table>")
        // An accepted invoice shows its eTIMS receipt fields. Any other non-draft state shows a
        // pill and either the stored error or a waiting message.
        if (inv.str("etims_status") == "accepted") {
            append("<div class=\"etims\">")
            // qr is a data URL built in this file by qrDataUrl, and the img is left out when that
            // returned "".
            if (qr.isNotEmpty()) append("<img src=\"$qr\" alt=\"KRA eTIMS verification QR code\">")
            append("<dl class=\"kv\">")
            append("<dt>KRA eTIMS</dt><dd>${pillHtml("accepted", null, "Accepted by KRA")} ${esc(dateTime(inv.str("etims_at")))}</dd>")
            append("<dt>Receipt no.</dt><dd class=\"mono\">${esc(inv.str("etims_rcpt_no"))}</dd>")
            append("<dt>SCU ID</dt><dd class=\"mono\">${esc(inv.str("etims_sdc_id"))}</dd>")
            append("<dt>Signature</dt><dd class=\"mono\">${esc(inv.str("etims_signature"))}</dd>")
            append("<dt>Internal data</dt><dd class=\"mono\">${esc(inv.str("etims_internal_data"))}</dd>")
            append("</dl></div>")
        } else if (!isDraft) {
            append("<div class=\"etims\">${pillHtml(inv.str("etims_status"))} ${esc(inv.strOr("etims_error", "Waiting for KRA eTIMS."))}</div>")
        }
        if (num(inv, "wht") > 0) {
            append("<div class=\"etims\" style=\"border-style:solid\"><dl class=\"kv\">")
            append("<dt>Withholding tax</dt><dd>Ksh ${ksh(inv["wht"], 2)} (${jsNum(num(inv, "wht_rate"))}% of the management fee, not of staff costs). Withheld by ${esc(inv.str("client_name"))} and remitted to KRA.</dd>")
            append("<dt>Certificate</dt><dd>")
            // Certificate details appear only when wht_status is exactly "certified". The PRN is
            // added only when the key is present.
            if (inv.str("wht_status") == "certified") append("${pillHtml("paid", null, "Received")} <span class=\"mono\">${esc(inv.str("wht_cert_no"))}</span>"
                + if (inv.has("wht_prn")) " · PRN <span class=\"mono\">${esc(inv.str("wht_prn"))}</span>" else "")
            else append(pillHtml("pending", null, "Awaiting certificate"))
            append("</dd></dl></div>")
        }
        val pays = inv.arr("payments")
        if (pays.isNotEmpty()) {
            append("<h4 style=\"margin-top:16px\">Payments</h4><table class=\"docTable\"><tbody>")
            for (p in pays) append("<tr><td>${esc(dateTime(p.str("at")))}</td><td>${esc(label(p.str("source")))}</td><td class=\"mono\">${esc(p.str("reference"))}</td><td class=\"r\">${ksh(p["amount"], 2)}</td></tr>")
            append("</tbody></table>")
        }
        append("</div>")
    }.let { html ->
        htmlPage(inv.str("number").ifEmpty { "Invoice" }, html)
    }
}

// ── Receipts ────────────────────────────────────────────────────
@Composable
private fun Receipts() {
    // Lists payments received for the selected client, can show only unmatched ones, and lets
    // finance users match a payment to an invoice, record a bank payment, or send a test paybill
    // payment. All three modals share pickClient, pickInv and amount.
    val ctx = LocalApp.current
    var unmatched by remember { mutableStateOf(false) }
    // The unmatched filter is added to the path before cq and also passed as a separate argument,
    // so toggling it loads the other list.
    val d = rememberData(cq("/v1/billing/receipts" + if (unmatched) "?unmatched=1" else "", ctx.client),
        ctx.client, unmatched)
    var matching by remember { mutableStateOf<JsonObject?>(null) }
    var bankOpen by remember { mutableStateOf(false) }
    var c2bOpen by remember { mutableStateOf(false) }
    // pickClient and pickInv use 0 to mean nothing chosen. Each modal sets them again when it
    // opens.
    var pickClient by remember { mutableIntStateOf(0) }
    var pickInv by remember { mutableIntStateOf(0) }
    var bankRef by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var c2bPhone by remember { mutableStateOf("") }
    var c2bRef by remember { mutableStateOf("") }
    val finance = ctx.me.hasRole("bridge_admin", "bridge_finance")

    Card("Payments received",
        "Paybill payments that quote an invoice number are matched automatically.",
        actions = {
            if (finance) {
                Btn("Record bank payment") {
                    // Opening the bank form preselects the current client and clears the invoice,
                    // amount and reference.
                    pickClient = ctx.client; pickInv = 0; bankRef = ""; amount = ""; bankOpen = true
                }
                Btn("Test a paybill payment", ghost = true) {
                    c2bPhone = ""; amount = ""; c2bRef = ""; c2bOpen = true
                }
            }
            TextBtn(if (unmatched) "Show all" else "Unmatched only") { unmatched = !unmatched }
        }
    ) {
        // Match is offered only on payments whose invoice_id is missing or JSON null, and only to
        // finance users.
        Table(d, right = setOf("amount"),
            actions = { r ->
                if (finance && r.isNull("invoice_id"))
                    TextBtn("Match") { pickClient = r.int("client_id"); pickInv = 0; matching = r }
            }
        ) { r ->
            listOf(
                Cell(date(r.str("at"))),
                Cell(label(r.str("source"))),
                Cell(r.str("reference"), "mono"),
                Cell(r.str("phone")),
                Cell(num(r, "amount")),
                Cell(r.str("client_name").ifEmpty { "Unmatched" }),
            )
        }
    }

    val payment = matching
    // The payment row is copied to a local val so the modal can read it non-null. Setting matching
    // to null closes the modal.
    if (payment != null) Modal("Match " + payment.str("reference") + " to an invoice", { matching = null }, false, {
        Btn("Allocate to invoice") {
            ctx.scope.launch { if (ctx.act("Allocated") {
                // The chosen invoice id is sent as it is, so choosing nothing in the picker sends
                // 0.
                ctx.api.post("/v1/billing/payments/${payment.int("id")}/allocate", mapOf("invoice_id" to pickInv))
                matching = null
            }) d.reload() }
        }
        TextBtn("Cancel") { matching = null }
    }) {
        P("Ksh ${ksh(payment["amount"], 2)} received ${dateTime(payment.str("at"))} from ${payment.str("phone")}.")
        // The picker lists open invoices of the payment's client_id, which was set when Match was
        // pressed.
        OpenInvoices(pickClient, pickInv) { pickInv = it }
    }

    if (bankOpen) Modal("Record bank payment", { bankOpen = false }, false, {
        Btn("Record bank payment") {
            ctx.scope.launch {
                if (ctx.act("Allocated") {
                    // takeIf turns an unchosen 0 into null for both the invoice and the client.
                    ctx.api.post("/v1/billing/payments", mapOf(
                        "invoice_id" to pickInv.takeIf { it > 0 },
                        "client_id" to pickClient.takeIf { it > 0 },
                        "amount" to amount, "source" to "bank", "reference" to bankRef))
                    bankOpen = false
                }) d.reload()
            }
        }
        TextBtn("Cancel") { bankOpen = false }
    }) {
        // Changing the client clears the chosen invoice, because the open invoices reload for the
        // new client.
        Field({}, "Client", null, if (pickClient != 0) pickClient.toString() else "", { pickClient = it.toIntOrNull() ?: 0; pickInv = 0 })
        OpenInvoices(pickClient, pickInv) { pickInv = it }
        Field({}, "Amount", null, amount, { amount = it })
        Field({}, "Bank reference", null, bankRef, { bankRef = it })
    }

    if (c2bOpen) Modal("Test a paybill payment", { c2bOpen = false }, false, {
        Btn("Send paybill payment") {
            if (c2bPhone.isBlank()) { ctx.toast("Enter a Kenyan phone number", "warn"); return@Btn }
            // A blank account reference is replaced by "MPE" and the current time in milliseconds
            // in base 36, in upper case. The same value is sent as both bill_ref and trans_id.
            val tr = c2bRef.trim().ifEmpty { "MPE" + System.currentTimeMillis().toString(36).uppercase() }
            ctx.scope.launch { if (ctx.act(null) {
                ctx.api.post("/v1/mpesa/c2b", mapOf(
                    "phone" to c2bPhone, "amount" to amount, "bill_ref" to tr, "trans_id" to tr))
                ctx.toast("Payment $tr received"); c2bOpen = false
            }) d.reload() }
        }
        TextBtn("Cancel") { c2bOpen = false }
    }) {
        Field({}, "Payer's phone", null, c2bPhone, { c2bPhone = it })
        Field({}, "Amount", null, amount, { amount = it })
        Field({}, "Account no. (bill reference)", "Invoice number", c2bRef, { c2bRef = it })
    }
}

// ── Invoice picker ──────────────────────────────────────────────
@Composable
internal fun OpenInvoices(client: Int, value: Int, onValue: (Int) -> Unit) {
    // With no client chosen the path is null. With no rows loaded the list is empty and only
    // "Choose…" is offered.
    val rows = rememberData(if (client != 0) "/v1/billing/invoices?client=$client" else null, client).rows ?: emptyList()
    // Only issued and partial invoices can be chosen. Each option maps the id as a string to the
    // number and balance due.
    val open = rows.filter { it.str("status") in OPEN_INV }.map {
        it.int("id").toString() to "${it.str("number")}: Ksh ${ksh(it["balance"], 2)} due"
    }
    // The empty key and any non-numeric selection both map back to 0 through toIntOrNull.
    Select(
        if (value != 0) value.toString() else "",
        listOf("" to "Choose…") + open,
        { onValue(it.toIntOrNull() ?: 0) },
        "Choose…"
    )
}

// ── Statement ───────────────────────────────────────────────────
@Composable
private fun Statement() {
    val ctx = LocalApp.current
    val context = LocalContext.current
    val d = rememberData(cq("/v1/billing/statement", ctx.client), ctx.client)
    val rows = d.rows ?: emptyList()
    // The header balance is taken from the last row, so rows must arrive in date order with a
    // running balance.
    Card("Statement of account",
        if (rows.isNotEmpty()) "Balance Ksh " + ksh(rows.last()["balance"], 2) else "",
        actions = {
            Btn("Save as PDF") { context.saveDocument(statementHtml(ctx.me.org, rows), "Statement of account") }
        }
    ) {
        Table(d, right = setOf("debit", "credit", "balance")) { r ->
            listOf(
                Cell(date(r.str("at"))),
                Cell(cellText(r, "detail")),
                Cell(num(r, "debit")),
                Cell(num(r, "credit")),
                Cell(num(r, "balance")),
            )
        }
    }
}

/**
 * Builds a printable statement for the given company name from the same rows, and has its own row
 * for an empty statement.
 */
internal fun statementHtml(company: String, rows: List<JsonObject>): String = buildString {
    append("<div class=\"doc\"><div class=\"docHead\"><div><h2>${esc(company)}</h2></div>")
    append("<div style=\"text-align:right\"><div class=\"docTitle\">Statement of account</div>")
    if (rows.isNotEmpty()) append("<b>Balance Ksh ${ksh(rows.last()["balance"], 2)}</b>")
    append("</div></div><table class=\"docTable\"><thead><tr><th>Date</th><th>Details</th><th class=\"r\">Charged</th><th class=\"r\">Paid / credited</th><th class=\"r\">Balance</th></tr></thead><tbody>")
    for (r in rows) {
        append("<tr><td>${esc(date(r.str("at")))}</td><td>${esc(cellText(r, "detail"))}</td>")
        // A zero debit or credit is left blank, so each row shows only the side that moved.
        append("<td class=\"r\">${if (num(r, "debit") == 0.0) "" else ksh(r["debit"], 2)}</td><td class=\"r\">${if (num(r, "credit") == 0.0) "" else ksh(r["credit"], 2)}</td>")
        append("<td class=\"r\"><b>${ksh(r["balance"], 2)}</b></td></tr>")
    }
    if (rows.isEmpty()) append("<tr><td colspan=\"5\" class=\"muted\">Nothing here yet.</td></tr>")
    append("</tbody></table></div>")
}.let { htmlPage("Statement of account", it) }

// ── Fee WHT ────────────────────────────────────────────────────
@Composable
private fun FeeWht() {
    // Shows withholding tax on the provider's fees: totals by certificate status and one row per
    // invoice for the selected client.
    val ctx = LocalApp.current
    val context = LocalContext.current
    val d = rememberData(cq("/v1/billing/wht", ctx.client), ctx.client)
    val rows = d.rows ?: emptyList()
    // Builds a possessive for the KPI label: "your" for users where isBridge is true, otherwise
    // the organisation name followed by 's.
    val yours = if (ctx.me.isBridge) "your" else ctx.me.orgName("the provider") + "'s"

    // Adds the WHT of rows whose wht_status is exactly s. For example, pending rows of 500 and 250
    // give 750 due to KRA.
    fun sum(s: String) = rows.filter { it.str("wht_status") == s }.sumOf { num(it, "wht") }

    Grid(3) {
        KpiCard("Due to KRA", "Ksh " + ksh(sum("pending"), 2))
        KpiCard("Certificates received", "Ksh " + ksh(sum("certified"), 2))
        KpiCard("Invoices with $yours fees", rows.size.toString())
    }
    // Both card actions need a selected company. Without one, the actions slot is null and the
    // hint below is shown.
    Card("Withholding on management fees",
        "Companies deduct 5% of the management fee and pay it to KRA. The provider files companies' returns, so it prepares these lines too.",
        actions = if (ctx.client > 0) {
            { TextBtn("Open company") { ctx.openClient(context, ctx.client) }; FeeWhtActions(ctx, context) }
        } else null
    ) {
        Table(d, right = setOf("fee_amount", "wht")) { r ->
            listOf(
                Cell(label(r.str("period")), "mono"),
                Cell(r.str("client_name")),
                Cell(num(r, "fee_amount")),
                Cell("${jsNum(num(r, "wht_rate"))}%"),
                Cell(num(r, "wht")),
                Cell(label(r.str("wht_status"))),
            )
        }
        if (ctx.client == 0) P("Choose a company to see its certificates.")
    }
}

// ── Credit notes ────────────────────────────────────────────────
@Composable
private fun Credits() {
    // Lists credit notes for the selected client with their invoice number, reason, amount and
    // eTIMS status.
    val ctx = LocalApp.current
    val d = rememberData(cq("/v1/billing/credit-notes", ctx.client), ctx.client)
    Card("Credit notes", "Sent to KRA eTIMS as refund receipts once approved") {
        Table(d, right = setOf("amount")) { r ->
            listOf(
                Cell(r.str("number"), "mono"),
                Cell(r.str("invoice_number"), "mono"),
                Cell(r.str("reason")),
                Cell(num(r, "amount")),
                Cell(label(r.str("etims_status"))),
            )
        }
    }
}

// ── eTIMS log ───────────────────────────────────────────────────
@Composable
private fun EtimsLog() {
    // Loads the eTIMS submission log without any client filter or extra argument.
    val d = rememberData("/v1/billing/etims-log")
    // open holds the row whose request and response are shown, and null closes the viewer.
    var open by remember { mutableStateOf<JsonObject?>(null) }
    Card("eTIMS submissions", "Every request sent to KRA and the exact response, kept permanently") {
        Table(d, actions = { r -> TextBtn("View") { open = r } }) { r ->
            listOf(
                Cell(dateTime(r.str("at"))),
                Cell(r.str("kind")),
                Cell(r.str("reference"), "mono"),
                Cell(label(r.str("status"))),
            )
        }
    }
    val exchange = open
    // The modal is opened with true as its third argument, which the other modals here only pass
    // for NewInvoice.
    if (exchange != null) Modal("eTIMS exchange", { open = null }, true) {
        SemiBoldText("Request")
        // A missing request or response is shown as the text "null" instead of failing.
        Text(prettyJson(exchange["request"] ?: JsonNull), fontFamily = mono, fontSize = 12.sp)
        SemiBoldText("Response")
        Text(prettyJson(exchange["response"] ?: JsonNull), fontFamily = mono, fontSize = 12.sp)
    }
}

// ── Casuals ─────────────────────────────────────────────────────
@Composable
fun Casual() {
    // The Payments tab is selected first. Any other tab value shows the WHT view.
    var tab by remember { mutableStateOf("payments") }
    Page("Casuals & consultants", "CASUAL",
        "Pay per job by M-Pesa. Fees are taxed as consultancy fees: 5% withholding tax once a person's fees for the month reach Ksh 24,000, declared to KRA on the WHT return.") {
        TabBar(listOf("payments", "wht"), tab) { tab = it }
        if (tab == "payments") CasualPayments() else CasualWht()
    }
}

@Composable
internal fun CasualPayments() {
    // Lists a month's casual and consultancy payments, lets staff with pay roles select unpaid
    // ones to approve or pay by M-Pesa, and opens a form for a new payment.
    val ctx = LocalApp.current
    // This scope belongs to this composable, so coroutines started through it are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var period by remember { mutableStateOf(thisPeriod()) }
    // The month is part of the query and is also passed as an argument, so changing it loads that
    // month.
    val d = rememberData(cq("/v1/casual/payments?period=$period", ctx.client), ctx.client, period)
    // The selected ids live in a state holder that is also passed to ApproveAndReload, so that
    // code works on the same selection.
    val selState = remember { mutableStateOf(emptyList<Int>()) }
    var selected by selState
    var newOpen by remember { mutableStateOf(false) }
    var payee by remember { mutableIntStateOf(0) }
    var description by remember { mutableStateOf("") }
    var workFrom by remember { mutableStateOf("") }
    var workTo by remember { mutableStateOf("") }
    var gross by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    val rows = d.rows ?: emptyList()
    // Payments belong to the selected client, or to the user's own tenant when no client is
    // chosen. New payment is hidden if both are 0.
    val tenant = if (ctx.client != 0) ctx.client else ctx.me.tenantId
    // Four roles may pay. This is wider than the finance roles used on the invoice screens.
    val canPay = ctx.me.hasRole("bridge_admin", "payroll_officer", "account_manager", "client_admin")

    // Adds key over every row, or over rows whose status is in statuses when that set is given.
    fun sum(key: String, statuses: Set<String>? = null) =
        rows.filter { statuses == null || it.str("status") in statuses }.sumOf { num(it, key) }

    Grid(4) {
        KpiCard("Gross fees", "Ksh " + ksh(sum("gross"), 2))
        KpiCard("WHT", "Ksh " + ksh(sum("wht"), 2))
        // Net paid counts only rows with status "paid". Not yet paid counts draft and approved
        // rows, so other statuses fall in neither KPI.
        KpiCard("Net paid", "Ksh " + ksh(sum("net", setOf("paid")), 2))
        KpiCard("Not yet paid", "Ksh " + ksh(sum("net", UNPAID_CASUAL), 2))
    }
    Card("Payments",
        actions = {
            Field({}, "Month", "YYYY-MM", period, { period = it })
            if (canPay) Btn("Payees", ghost = true) { OpenPayees(ctx)() }
            if (canPay && tenant != 0) Btn("New payment") {
                payee = 0; description = ""; workFrom = ""; workTo = ""
                gross = ""; phone = ""; reference = ""; newOpen = true
            }
        }
    ) {
        Table(d, right = setOf("gross", "wht", "net"),
            actions = { r -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only draft or approved rows can be selected, and only by users with a pay role.
                if (canPay && r.str("status") in UNPAID_CASUAL) {
                    val id = r.int("id")
                    TextBtn(if (id in selected) "Selected" else "Select") {
                        // Pressing the button again removes the id. For example, selected [3, 7]
                        // becomes [7] on pressing row 3.
                        selected = if (id in selected) selected - id else selected + id
                    }
                }
                // The row's remove control and step controls get the same permission flag, scope
                // and data, and are laid out after the select button.
                CasualPaymentsRowRemove(canPay, scope, ctx, d)(r)
                CasualPaymentSteps(r, d, ctx, canPay, scope)
            } }
        ) { r ->
            listOf(
                Cell(r.str("name")),
                Cell(r.str("description")),
                Cell(num(r, "gross")),
                Cell(num(r, "wht")),
                Cell(num(r, "net")),
                Cell(label(r.str("status"))),
            )
        }
        // Both bulk buttons appear only while something is selected. Paying clears the selection
        // only when act returns true.
        if (canPay && selected.isNotEmpty()) Btn("Approve selected") { ApproveAndReload(ctx, d, selState)() }
        if (canPay && selected.isNotEmpty()) Btn("Pay ${selected.size} by M-Pesa") {
            scope.launch {
                if (ctx.act("Sent to M-Pesa") {
                    ctx.api.post("/v1/casual/payments/pay", mapOf("ids" to selected))
                }) { selected = emptyList(); d.reload() }
            }
        }
    }

    if (newOpen) Modal("New casual / consultancy payment", { newOpen = false }, false, {
        Btn("Save payment") {
            ctx.scope.launch {
                if (ctx.act("Saved") {
                    ctx.api.post("/v1/casual/payments", mapOf(
                        "payee_id" to payee, "description" to description,
                        "work_from" to workFrom, "work_to" to workTo,
                        "gross" to gross, "phone" to phone, "reference" to reference))
                    newOpen = false
                }) d.reload()
            }
        }
        TextBtn("Cancel") { newOpen = false }
    }) {
        // A payee field that is not a number stores 0 and shows empty.
        Field({}, "Payee", null, if (payee != 0) payee.toString() else "", { payee = it.toIntOrNull() ?: 0 })
        Field({}, "Work done", null, description, { description = it })
        Field({}, "From", "YYYY-MM-DD", workFrom, { workFrom = it })
        Field({}, "To", "YYYY-MM-DD", workTo, { workTo = it })
        Field({}, "Gross fee", "Ksh", gross, { gross = it })
        Field({}, "M-Pesa phone", "07XX XXX XXX", phone, { phone = it })
        Field({}, "Reference", null, reference, { reference = it })
    }
}

@Composable
internal fun CasualWht() {
    // Shows withholding on consultancy fees for a month, with one row per payee. It records the
    // month's filing with a PRN and offers the iTax return download.
    val ctx = LocalApp.current
    val context = LocalContext.current
    // The month is kept as a state holder so the download and certificate-cell helpers can read
    // the current value.
    val periodState = remember { mutableStateOf(thisPeriod()) }
    var period by periodState
    val d = rememberData(cq("/v1/casual/wht?period=$period", ctx.client), ctx.client, period)
    var prn by remember { mutableStateOf("") }
    var fileOpen by remember { mutableStateOf(false) }
    val rows = d.rows ?: emptyList()
    // total adds every row's WHT and decides whether filing is offered.
    var total = 0.0
    for (r in rows) total += num(r, "wht")
    // The month counts as filed when the first row has a non-empty prn. With no rows it counts as
    // not filed.
    val filedPrn = rows.firstOrNull()?.str("prn") ?: ""

    Grid(3) {
        KpiCard("Payees", rows.size.toString())
        KpiCard("WHT to remit", "Ksh " + ksh(total, 2))
        MonoB(filedPrn.ifEmpty { "Not filed" })
    }
    Card("Withholding tax on consultancy fees",
        actions = {
            if (filedPrn.isEmpty() && total > 0) Btn("File WHT") { prn = ""; fileOpen = true }
            if (ctx.client != 0) Btn("Download iTax WHT return", ghost = true, onClick = CasualWhtDownload(ctx, context, periodState))
            TextBtn("Open KRA iTax") { ctx.openLink(context, "https://itax.kra.go.ke") }
        }
    ) {
        Field({}, "Month", "YYYY-MM", period, { period = it })
        // The actions slot is built for each row from the same month state, so each cell can act
        // on that payee for the chosen month.
        Table(d, right = setOf("gross", "wht"), actions = { CasualWhtCertCell(ctx, periodState)(it) }) { r ->
            listOf(
                Cell(r.str("name")),
                Cell(r.str("kra_pin"), "mono"),
                Cell(num(r, "gross")),
                Cell(num(r, "wht")),
            )
        }
    }

    // The filing is posted for the month shown in the title, with the PRN as typed.
    if (fileOpen) Modal("File WHT for " + period, { fileOpen = false }, false, {
        Btn("Record filing") {
            ctx.scope.launch {
                if (ctx.act("Filed") {
                    ctx.api.post(cq("/v1/casual/wht", ctx.client), mapOf("period" to period, "prn" to prn))
                    fileOpen = false
                }) d.reload()
            }
        }
    }) {
        P("Ksh ${ksh(total, 2)} withheld this month.")
        Field({}, "Payment reference no. (PRN)", null, prn, { prn = it })
    }
}

@Composable
fun WhtCertificate(payee: Int, period: String) {
    // Shows one payee's WHT certificate for a month as a document that can be saved as PDF; only
    // users where isBridge is true also get Print.
    val ctx = LocalApp.current
    val context = LocalContext.current
    val org = ctx.me.org
    // Both payee and period are in the query and are passed as arguments, so changing either loads
    // a new certificate.
    val d = rememberData("/v1/casual/certificate?payee=$payee&period=$period", payee, period)
    val obj = d.data as? JsonObject
    if (obj == null) { Loading(d.error.ifEmpty { "Loading…" }); return }
    val p = obj.obj("payee") ?: JsonObject(emptyMap())
    // The HTML is rebuilt only when the loaded data, the organisation name or the month changes.
    val html = remember(obj, org, period) { certificateHtml(p, obj.arr("payments"), period, org) }
    DocScreen(html, toolbar = {
        Btn("Save as PDF") { context.saveDocument(html, "WHT certificate ${p.str("name")} ${monthName(period)}") }
        if (ctx.me.isBridge) TextBtn("Print") { context.printHtml(html) }
    })
}

/**
 * Builds the certificate from the payee object and its payments, with a total row that adds gross
 * and tax over every payment.
 */
private fun certificateHtml(p: JsonObject, pays: List<JsonObject>, period: String, org: String): String {
    // Adds key over every payment. For example, gross of 20000 and 10000 gives 30000.
    fun tot(key: String): Double {
        var t = 0.0
        for (x in pays) t += num(x, key)
        return t
    }
    return buildString {
        append("<div class=\"doc\"><div class=\"docHead\">")
        append("<div style=\"display:flex;gap:12px;align-items:center\"><div><h2>${esc(p.str("withholder"))}</h2><div class=\"small\">Withholder KRA PIN ${esc(p.str("withholder_pin"))}")
        if (org.isNotEmpty()) append("<br>Prepared by ${esc(org)}")
        append("</div></div></div>")
        append("<div style=\"text-align:right\"><div class=\"docTitle\">Withholding tax certificate</div><b>${esc(monthName(period))}</b>")
        if (p.has("prn")) append("<div class=\"small\">PRN ${esc(p.str("prn"))}</div>")
        append("</div></div><dl class=\"kv\" style=\"margin-bottom:14px\">")
        append("<dt>Withholdee</dt><dd><b>${esc(p.str("name"))}</b></dd><dt>KRA PIN</dt><dd class=\"mono\">${esc(p.str("kra_pin"))}</dd><dt>National ID</dt><dd>${esc(p.str("national_id"))}</dd>")
        append("<dt>Residency</dt><dd>${if (p.bool("resident")) "Resident" else "Non-resident"}</dd><dt>Nature of payment</dt><dd>Consultancy fees</dd>")
        append("</dl><table class=\"docTable\"><thead><tr><th>Voucher</th><th>Work</th><th>Paid</th><th class=\"r\">Gross</th><th class=\"r\">Rate</th><th class=\"r\">Tax withheld</th></tr></thead><tbody>")
        for (x in pays) {
            append("<tr><td class=\"mono\">CF-${esc(x.str("id"))}</td>")
            append("<td>${esc(x.str("description"))}<div class=\"small\">${esc(date(x.str("work_from")))} – ${esc(date(x.str("work_to")))}</div></td>")
            // The Paid column shows the payment date when paid_at is present, and otherwise the
            // payment's status label.
            append("<td>${esc(if (x.has("paid_at")) date(x.str("paid_at")) else label(x.str("status")))}<div class=\"mono\">${esc(x.str("mpesa_receipt"))}</div></td>")
            append("<td class=\"r\">${ksh(x["gross"], 2)}</td><td class=\"r\">${jsNum(num(x, "wht_rate"))}%</td><td class=\"r\">${ksh(x["wht"], 2)}</td></tr>")
        }
        // The Total label spans three columns, and the Rate column is left empty because rates are
        // added per payment and not in total.
        append("<tr class=\"docTotal\"><td colspan=\"3\">Total</td><td class=\"r\">${ksh(tot("gross"), 2)}</td><td></td><td class=\"r\">${ksh(tot("wht"), 2)}</td></tr>")
        append("</tbody></table><p class=\"small\">The tax above was withheld from consultancy fees and remitted to the Kenya Revenue Authority. Keep this certificate to claim the tax credit on your annual return.</p></div>")
    }.let { htmlPage("Withholding tax certificate", it) }
}

// ── Small text helpers ─────────────────────────────────────────
@Composable
private fun MonoB(text: String) {
    // Prints text in the mono font at 12.5 sp semi-bold; CasualWht uses it to show the filed PRN
    // or "Not filed".
    Text(text, color = Qf.ink, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = mono)
}

/**
 * True for a key that is missing or holds JSON null. A present empty string counts as not null.
 */
internal fun JsonObject.isNull(k: String): Boolean {
    val element = this[k]
    return element == null || element is JsonNull
}

/**
 * Uses the fallback only when the key is missing or JSON null; an empty string is returned as it
 * is.
 */
private fun JsonObject.strOr(k: String, fallback: String): String =
    if (isNull(k)) fallback else str(k)

/**
 * Builds an escaped pill span. An explicit tone wins, otherwise TONE_OF is looked up by status,
 * and with neither the span gets no tone class.
 */
private fun pillHtml(v: String?, tone: String? = null, text: String? = null): String {
    // A null status is looked up as "", and a miss leaves t empty so no extra class is added.
    val t = tone ?: TONE_OF[v ?: ""] ?: ""
    return "<span class=\"pill" + (if (t.isNotEmpty()) " $t" else "") + "\">" + esc(text ?: label(v)) + "</span>"
}

/** Formats a number the way JavaScript's Number#toString does. */
internal fun jsNum(d: Double): String {
    // NaN and the infinities are given fixed names before any BigDecimal call, because BigDecimal
    // cannot hold them.
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0.0) "Infinity" else "-Infinity"
    // Whole numbers below 1e21 are printed exactly without a fraction. For example, 2.0 gives "2"
    // and 1e20 gives twenty-one digits.
    if (d == floor(d) && abs(d) < 1e21) return BigDecimal(d).toPlainString()
    // Fractions go through the shortest Double string and lose trailing zeros. For example, 16.5
    // gives "16.5". If BigDecimal fails, d.toString() is used.
    return runCatching { BigDecimal(d.toString()).stripTrailingZeros().toPlainString() }
        .getOrDefault(d.toString())
}

/** Parses text the way JavaScript's Number() does: blank is 0, junk is NaN. */
internal fun jsNumber(s: String): Double {
    // Surrounding whitespace is ignored, so " 12 " reads as 12.0.
    val t = s.trim()
    if (t.isEmpty()) return 0.0
    // Text that Kotlin cannot read as a Double becomes NaN. For example, "12a" is NaN while "" was
    // already 0.
    return t.toDoubleOrNull() ?: Double.NaN
}

/** Whole numbers become Long so they serialize without a fraction; NaN and infinities become null. */
internal fun jsonNum(d: Double): Any? {
    // NaN and infinities become null, so they are sent as JSON null instead of a number.
    if (d.isInfinite() || d.isNaN()) return null
    // Whole values below 9e15 become Long. For example, 3.0 becomes 3 and 2.5 stays 2.5.
    if (d == floor(d) && abs(d) < 9e15) return d.toLong()
    return d
}

/**
 * Pretty-prints with two spaces per level. Nested values get the parent indent plus two spaces,
 * and the closing bracket lines up with the parent.
 */
internal fun prettyJson(e: JsonElement, ind: String = ""): String = when (e) {
    is JsonNull -> "null"
    is JsonPrimitive -> if (e.isString) e.toString()
        else e.content.toDoubleOrNull()?.let { jsNum(it) } ?: e.content
    is JsonArray -> if (e.isEmpty()) "[]"
        else e.joinToString(",\n", "[\n", "\n$ind]") { ind + "  " + prettyJson(it, "$ind  ") }
    is JsonObject -> if (e.isEmpty()) "{}"
        else e.entries.joinToString(",\n", "{\n", "\n$ind}") { (key, value) ->
            val k = JsonPrimitive(key)
            // Keys are wrapped in JsonPrimitive so they print quoted and escaped in the same way
            // as string values.
            val v = prettyJson(value, "$ind  ")
            "$ind  $k: $v"
        }
}

/**
 * Any failure of the encoder or the bitmap gives "", which invoiceHtml reads as having no QR
 * image.
 */
internal fun qrDataUrl(text: String): String = runCatching {
    // The quiet border is one module wide and error correction is at level M. The matrix is asked
    // for at 220 by 220.
    val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    val matrix: BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 220, 220, hints)
    val width = matrix.width
    val height = matrix.height
    val pixels = IntArray(width * height)
    // Pixels are in row-major order. For index i, the column is i % width and the row is i /
    // width, with set modules drawn black.
    for (i in pixels.indices) pixels[i] = if (matrix.get(i % width, i / width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    val out = ByteArrayOutputStream()
    // PNG ignores the quality argument. NO_WRAP keeps the base64 on one line so it can sit inside
    // an img src.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrDefault("")
