/*
 * Checks the billing screens as provider finance working in company 1: invoices and their eTIMS
 * status, M-Pesa and bank receipts, credit notes, withholding tax and the statement. Tests seed
 * rows into server.lists, or call server.dispatch as user 1, under synchronized(server). They then
 * drive the UI through open(), openInvoice(), tab() and dialogTap(). Results are checked by
 * reading the stored invoice back through inv() for status, balance, paid and credited, or by
 * looking for a request in server.requests. Invoice numbers are unique per test or suffixed with
 * System.nanoTime(), so rows left by earlier runs do not collide.
 */
package com.calrobex.bridgehr

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.arr
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.s
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Invoices and eTIMS, payments received, statement, WHT on fees and credit notes (as provider finance). */
@RunWith(AndroidJUnit4::class)
class InvoicesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server get() = TestApp.server

    @After fun closeApp() = TestApp.close()
    private val felix = "felix@savanna.example"

    /** An Acme invoice of Ksh 1,160 (1,000 + VAT) numbered [number]. */
    private fun invoice(number: String, status: String = "issued", extra: Map<String, Any?> = emptyMap()): Int = synchronized(server) {
        server.add(server.lists.getValue("billing/invoices"), mapOf("tenant_id" to 1, "client_id" to 1, "number" to number, "period" to "2031-01",
            "issue_date" to "2031-01-31", "due_date" to "2031-02-14", "subtotal" to 1000, "vat" to 160, "total" to 1160, "paid" to 0, "credited" to 0,
            "balance" to 1160, "fee_amount" to 1000, "wht" to 0, "status" to status, "etims_status" to if (status == "draft") "" else "queued",
            "lines" to listOf(mapOf("description" to "Payroll service fee", "qty" to 2, "unit_price" to 500, "vat" to 160, "amount" to 1000))) + extra).i("id")
    }
    /**
     * Null once the invoice is gone, which draftIsDeleted relies on.
     */
    private fun inv(id: Int) = synchronized(server) { server.find("billing/invoices", id) }

    /** Acme's invoice for [month], generated (after an earlier try's invoices of the month are taken out) and issued through the stand-in's routes (as the admin). */
    private fun generated(month: String): Int = synchronized(server) {
        dropStoredRows("billing/invoices") { it.s("period") == month }
        val ada = server.find("users", 1)!!
        // Generation runs as user 1, the same user that issues the invoice below; only company 1's
        // invoice for the month is used.
        server.dispatch("POST", "billing/invoices/generate", emptyMap(), JsonObject(mapOf("month" to JsonPrimitive(month))), ada)
        val made = server.lists.getValue("billing/invoices").first { it.i("tenant_id") == 1 && it.s("period") == month }
        // A generated draft is issued here, so callers always get an issued invoice.
        if (made.s("status") == "draft") server.dispatch("POST", "billing/invoices/${made.i("id")}/issue", emptyMap(), JsonObject(emptyMap()), ada)
        made.i("id")
    }

    /** Signs in as provider finance (with the SMS code) working in Acme, and opens Billing. */
    private fun open() {
        // Signs in through the API. login returns an mfa_token, and the code the server sent
        // completes verifyMfa. The store then gets client 1 before the app launches, so Billing
        // opens on that company.
        TestApp.store().also { st ->
            runBlocking { Api(st, server.base).run { verifyMfa(login(felix, "finance-pass").str("mfa_token"), server.sentCode(felix)!!) } }
        }.client = 1
        TestApp.launch()
        // Waits up to 15 seconds for the menu button, the sign that the app reached its main
        // screen.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Menu").click()
        rule.onNodeWithText("Billing").click()
        rule.waitForText("Invoices & eTIMS")
    }

    /** Opens the newest invoice, [number], from the list: its last row. */
    private fun openInvoice(number: String) {
        rule.waitForText(number)
        // Index size − 1 picks the last Open button, which is the newest invoice's row.
        rule.tap("Open", rule.onAllNodes(hasText("Open") and hasClickAction()).fetchSemanticsNodes().size - 1)
        rule.waitForText("Print / save PDF")
    }

    /**
     * A tab's label can match other clickable text, so the last match is tapped.
     */
    private fun tab(name: String) = rule.tap(name, rule.onAllNodes(hasText(name) and hasClickAction()).fetchSemanticsNodes().size - 1)
    private fun dialogTap(text: String) =
        rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun invoicesListWithTheirKpis() {
        open()
        rule.waitForText("INV-2024-0012")
        listOf("INVOICES", "OPEN", "RECEIVABLE", "DRAFTS", "Generate monthly invoices").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun monthlyInvoicesAreGeneratedForEachBilledCompany() {
        // Removes this month's invoices from earlier runs, so made below holds only this run's.
        dropStoredRows("billing/invoices") { it.s("period") == "2032-01" }
        // A company billed a percentage of its payroll, with a run for the month.
        val c = runBlocking {
            val api = Api(TestApp.session("ada@savanna.example", "admin-pass"), server.base)
            val c = api.post("/v1/setup/clients", jo("name" to "Pwani Fisheries Ltd", "kra_pin" to "P051234567P",
                "billing_model" to "percent_payroll", "billing_rate" to 2.5)).o().int("id")
            api.post("/v1/r/employees", jo("tenant_id" to c, "first_name" to "Juma", "last_name" to "Hamisi", "staff_no" to "PF-1",
                "national_id" to "40111223", "hire_date" to "2024-01-01", "basic_salary" to 60000, "payout_method" to "bank"))
            api.post("/v1/payroll/runs", jo("tenant_id" to c, "period" to "2032-01"))
            c
        }
        open()
        rule.tap("Generate monthly invoices")
        // The first dialog field is the month to generate.
        rule.dialogInput(0).performTextReplacement("2032-01")
        dialogTap("Generate monthly invoices")
        rule.waitForText("invoices created for January 2032.")
        val made = server.lists.getValue("billing/invoices").filter { it.s("period") == "2032-01" }
        // The message's count must equal the invoices actually stored for the month.
        rule.onNodeWithText("${made.size} invoices created for January 2032.").assertExists()
        // Companies 1, 2 and the new one each get an invoice, and generated invoices stay drafts.
        assertTrue(made.map { it.i("tenant_id") }.containsAll(listOf(1, 2, c)) && made.all { it.s("status") == "draft" })
        // 2.5 % of the run's gross, and 5 % of that fee withheld.
        val fee = made.single { it.i("tenant_id") == c }
        // 2.5% of 60,000 gives a 1,500 subtotal, and 5% of 1,500 is 75 withheld.
        assertEquals(listOf("Payroll fee, 2.5% of Ksh 60,000", "1500.0", "75.0"),
            listOf(fee.arr("lines").single().s("description"), fee.s("subtotal"), fee.s("wht")))
    }

    @Test fun draftWithLinesShowsSubtotalVatAndTotalAndOpens() {
        open()
        rule.tap("New invoice")
        // Fields 2 and 3 are the first line's quantity and unit price, and field 5 is the second
        // line's price after Add line. Subtotal 2 × 1,500 + 250 = 3,250, and 16% VAT (520) makes
        // 3,770.
        rule.dialogInput(2).performTextReplacement("2")
        rule.dialogInput(3).performTextInput("1500")
        rule.tap("Add line")
        rule.dialogInput(5).performTextInput("250")
        rule.waitForText("Subtotal Ksh 3,250.00 + VAT 16% = Ksh 3,770.00")
        dialogTap("Save draft")
        rule.waitForText("Issue & send to KRA")
        // The newest stored invoice is the saved draft.
        val made = server.lists.getValue("billing/invoices").last()
        assertEquals(listOf("draft", "3250.0", "3770.0"), listOf(made.s("status"), made.s("subtotal"), made.s("total")))
    }

    @Test fun invoiceDocumentOpensAndPrints() {
        val id = invoice("INV-T4")
        open()
        openInvoice("INV-T4")
        rule.tap("Print / save PDF")
        rule.onNodeWithText("Pay with M-Pesa").assertExists()
        // The request log proves the app fetched this invoice by id.
        assertTrue(server.requests.contains("GET /api/v1/billing/invoices/$id"))
    }

    @Test fun draftIsIssued() {
        val id = invoice("DRAFT-T5", "draft")
        open()
        openInvoice("DRAFT-T5")
        rule.tap("Issue & send to KRA")
        rule.waitForText("Issued and sent to KRA eTIMS.")
        assertEquals("issued", inv(id).s("status"))
        // Issuing renumbers the draft with the INV- prefix.
        assertTrue(inv(id).s("number").startsWith("INV-"))
        // Sent to eTIMS on issue: accepted and logged, with no retry offered.
        assertEquals(listOf("accepted", inv(id).s("number")), listOf(inv(id).s("etims_status"), server.lists.getValue("billing/etims-log").last().s("reference")))
        rule.waitForText("Pay with M-Pesa")
        // An accepted invoice offers no retry.
        assertTrue(rule.onAllNodes(hasText("Retry eTIMS")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun draftIsDeleted() {
        val id = invoice("DRAFT-T6", "draft")
        open()
        openInvoice("DRAFT-T6")
        rule.tap("Delete draft")
        rule.waitForText("Draft deleted.")
        rule.waitForText("Generate monthly invoices")
        // The row is gone from the server.
        assertEquals(null, inv(id))
    }

    @Test fun etimsRetrySendsTheInvoiceToKraAndLogsIt() {
        // Starts as rejected by eTIMS, so the retry button is offered.
        val id = invoice("INV-T7", extra = mapOf("etims_status" to "rejected"))
        open()
        openInvoice("INV-T7")
        rule.tap("Retry eTIMS")
        // Polls the stored eTIMS status for up to 15 seconds until it is accepted.
        rule.waitUntil(15_000) { inv(id).s("etims_status") == "accepted" }
        assertEquals("INV-T7", server.lists.getValue("billing/etims-log").last().s("reference"))
    }

    @Test fun stkPushNeedsAPhoneAndPaysTheInvoice() {
        val id = invoice("INV-T8")
        open()
        openInvoice("INV-T8")
        rule.tap("Pay with M-Pesa")
        // Sending with the phone field empty must be refused with a prompt for a Kenyan number.
        dialogTap("Send STK push")
        rule.waitForText("Enter a Kenyan phone number")
        rule.dialogInput(0).performTextInput("0712345678")
        dialogTap("Send STK push")
        rule.waitForText("STK push sent")
        // The push pays the whole 1,160, leaving a zero balance.
        assertEquals(listOf("paid", "0.0"), listOf(inv(id).s("status"), inv(id).s("balance")))
    }

    @Test fun creditNoteGoesForApprovalAndOnceApprovedLowersWhatIsOwed() {
        val id = invoice("INV-T9")
        open()
        openInvoice("INV-T9")
        rule.tap("Credit note")
        // Dialog fields: amount, then reason.
        rule.dialogInput(0).performTextInput("160")
        rule.dialogInput(1).performTextInput("Overbilled VAT")
        dialogTap("Issue credit note")
        rule.waitForText("Credit note created")
        // While the credit note awaits approval, the balance stays at 1,160.
        assertEquals("1160", inv(id).s("balance"))
        // The newest credit-note approval is decided as user 1 through dispatch, without the UI.
        val approval = synchronized(server) { server.lists.getValue("approvals").last { it.s("kind") == "credit_note" } }
        synchronized(server) {
            server.dispatch("POST", "approvals/${approval.i("id")}/decide", emptyMap(), JsonObject(mapOf("approve" to JsonPrimitive(true))), server.find("users", 1)!!)
        }
        // Approved, it owes the credited amount less.
        assertEquals(listOf("partial", "1000.0", "160.0"), listOf(inv(id).s("status"), inv(id).s("balance"), inv(id).s("credited")))
    }

    @Test fun whtCertificateIsRecordedAndSettlesTheWithholding() {
        // A generated and issued invoice, so it carries a fee and a WHT amount to certify.
        val id = generated("2032-07")
        open()
        openInvoice(inv(id).s("number"))
        rule.tap("Record WHT certificate")
        // Dialog fields in order: certificate number, PRN and the certificate date.
        listOf("WHT-T10", "PRN-T10", "2031-02-20").forEachIndexed { i, v -> rule.dialogInput(i).performTextInput(v) }
        dialogTap("Record certificate")
        rule.waitUntil(15_000) { inv(id).s("wht_status") == "certified" }
        // The certified withholding comes off what is owed: balance = total − wht.
        assertEquals(listOf("WHT-T10", inv(id).s("total").toDouble() - inv(id).s("wht").toDouble()), listOf(inv(id).s("wht_cert_no"), inv(id).s("balance").toDouble()))
    }

    @Test fun receiptsListAndTheUnmatchedFilter() {
        // A 700 bank receipt tied to no invoice, so the unmatched filter keeps it.
        synchronized(server) { server.add(server.lists.getValue("billing/payments"), mapOf("at" to "2031-01-02T10:00:00+03:00", "source" to "bank",
            "reference" to "BNK-T11", "phone" to "", "amount" to 700, "tenant_id" to 1, "client_id" to 1)) }
        open()
        tab("Receipts")
        rule.waitForText("BNK-T11")
        rule.tap("Unmatched only")
        rule.waitForText("Show all")
        // The filter is applied by the server: the request carries unmatched=1 and the company.
        rule.waitUntil(15_000) { server.requests.contains("GET /api/v1/billing/receipts?unmatched=1&client=1") }
    }

    @Test fun bankPaymentAgainstAnInvoiceLowersWhatIsOwed() {
        // nanoTime keeps the number unique across runs, so the picker label below matches this
        // invoice alone.
        val number = "INV-T12-${System.nanoTime()}"
        val id = invoice(number)
        open()
        tab("Receipts")
        rule.tap("Record bank payment")
        rule.tap("Choose…")
        rule.waitForText("$number: Ksh 1,160.00 due")
        rule.tap("$number: Ksh 1,160.00 due")
        // Field 1 is the amount, field 2 the bank reference.
        rule.dialogInput(1).performTextInput("400")
        rule.dialogInput(2).performTextInput("BNK-T12")
        dialogTap("Record bank payment")
        rule.waitForText("Allocated")
        // 1,160 − 400 = 760 remains, so the invoice is partly paid.
        assertEquals(listOf("partial", "760.0", "400.0"), listOf(inv(id).s("status"), inv(id).s("balance"), inv(id).s("paid")))
    }

    @Test fun receiptIsMatchedToAnInvoice() {
        val number = "INV-T13-${System.nanoTime()}"
        val id = invoice(number)
        // Drops a payment with this reference left by an earlier run, so the list shows just one.
        dropStoredRows("billing/payments") { it.s("reference") == "BNK-T13" }
        val p = synchronized(server) { server.add(server.lists.getValue("billing/payments"), mapOf("at" to "2099-01-01T10:00:00+03:00", "source" to "bank",
            "reference" to "BNK-T13", "phone" to "", "amount" to 1160, "tenant_id" to 1, "client_id" to 1)).i("id") }
        open()
        tab("Receipts")
        rule.waitForText("BNK-T13")
        rule.tap("Match")
        rule.tap("Choose…")
        rule.waitForText("$number: Ksh 1,160.00 due")
        rule.tap("$number: Ksh 1,160.00 due")
        dialogTap("Allocate to invoice")
        rule.waitForText("Allocated")
        // The payment now points at the invoice, and its full 1,160 settles it.
        assertEquals(id, server.find("billing/payments", p).i("invoice_id"))
        assertEquals("paid", inv(id).s("status"))
    }

    @Test fun paybillPaymentQuotingAnInvoiceIsMatchedToIt() {
        val number = "INV-T14-${System.nanoTime()}"
        val id = invoice(number)
        open()
        tab("Receipts")
        rule.tap("Test a paybill payment")
        // Dialog fields: payer phone, amount, and the account reference, which is the invoice
        // number.
        listOf("0722000111", "350", number).forEachIndexed { i, v -> rule.dialogInput(i).performTextInput(v) }
        dialogTap("Send paybill payment")
        rule.waitForText("Payment $number")
        val p = server.lists.getValue("billing/payments").last()
        // The phone is stored with its leading 0 replaced by 254, and the quoted number ties the
        // payment to the invoice.
        assertEquals(listOf("mpesa", "254722000111", "350.0", id), listOf(p.s("source"), p.s("phone"), p.s("amount"), p.i("invoice_id")))
        // 1,160 − 350 = 810 left.
        assertEquals(listOf("partial", "810.0"), listOf(inv(id).s("status"), inv(id).s("balance")))
    }

    @Test fun statementOfAccountIsShownAndSaved() {
        open()
        tab("Statement")
        rule.waitForText("Invoice INV-2024-0012")
        rule.tap("Save as PDF")
        // Saving the PDF goes through the statement request for company 1.
        assertTrue(server.requests.contains("GET /api/v1/billing/statement?client=1"))
    }

    @Test fun withholdingOnFeesAndTheItaxLines() {
        val id = generated("2032-06")
        open()
        tab("Wht")
        rule.waitForText("DUE TO KRA")
        // Listed for its WHT: 5% of its fee.
        rule.waitForText("2032-06")
        // Both amounts are read as doubles, hence the 0.001 tolerance.
        assertEquals(inv(id).s("fee_amount").toDouble() * 0.05, inv(id).s("wht").toDouble(), 0.001)
        rule.tap("Company's iTax WHT lines")
        rule.waitForText("WHT-on-fees.csv")
    }

    @Test fun creditNotesAreListed() {
        // Clears a credit note with this number from an earlier run before adding it again.
        dropStoredRows("billing/credit-notes") { it.s("number") == "CN-T17" }
        synchronized(server) { server.add(server.lists.getValue("billing/credit-notes"), mapOf("tenant_id" to 1, "invoice_id" to 1,
            "invoice_number" to "INV-2024-0012", "number" to "CN-T17", "reason" to "Late fee waived", "amount" to 100, "status" to "approved", "etims_status" to "accepted")) }
        open()
        tab("Credits")
        rule.waitForText("CN-T17")
        rule.onNodeWithText("Late fee waived").assertExists()
    }

    @Test fun etimsLogShowsAnExchange() {
        open()
        tab("Etims")
        rule.waitForText("saveSales")
        rule.tap("View")
        rule.waitForText("eTIMS exchange")
        rule.onNodeWithText("Request").assertExists()
        // The exchange's request body names the seeded invoice.
        rule.waitForText("\"invcNo\": \"INV-2024-0012\"")
    }
}
