/*
 * Instrumented UI tests of the casual and consultancy payments screen and its WHT tab. Each test
 * works in its own month. fresh deletes whatever an earlier run left for that month, and payment
 * seeds rows by calling the test server's route directly. open then signs in with company 1
 * selected and reaches the screen at that month. Checks read back the server's rows, its request
 * log or files saved under Downloads. Direct server access is wrapped in synchronized(server),
 * because the running app uses the same server.
 */
package com.calrobex.bridgehr

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.j
import com.calrobex.bridgehr.stubs.s
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Casual and consultancy payments, their WHT return and certificates. */
@RunWith(AndroidJUnit4::class)
class CasualTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server get() = TestApp.server

    @After fun closeApp() = TestApp.close()
    /**
     * Read live on each access, so it reflects rows the app has just written.
     */
    private val payments get() = server.lists.getValue("casual/payments")

    /** A payment of Kevin (payee 1, Acme) in [period], stored through the stand-in's route (which works out its WHT); each test uses its own month. */
    private fun payment(period: String, status: String, work: String = "Job $status $period", gross: Int = 10000): Int = synchronized(server) {
        // work_from is the period's first day, so the payment falls in that month, and user 1 is
        // passed as the caller.
        val body = j(mapOf("payee_id" to 1, "description" to work, "work_from" to "$period-01", "gross" to gross, "status" to status)) as JsonObject
        (server.dispatch("POST", "casual/payments", emptyMap(), body, server.find("users", 1)!!) as JsonObject).i("id")
    }
    /** [period] with no payments and no WHT filing: what an earlier try of the test left there is taken out. */
    private fun fresh(period: String) { dropStoredRows("casual/payments") { it.s("period") == period }; dropStoredRows("casual/wht") { it.s("period") == period } }
    /**
     * Reads the stored status under the same lock used for the writes.
     */
    private fun status(id: Int) = synchronized(server) { server.find("casual/payments", id).s("status") }

    /** Signs in (a provider user works in Acme) and opens Payroll → Casuals and consultants at [period]. */
    private fun open(period: String, login: String = "ada@savanna.example", password: String = "admin-pass") {
        // The client is set on the session before launch, so the app starts inside that company.
        TestApp.session(login, password).client = 1
        TestApp.launch()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Menu").click()
        rule.onNodeWithText("Payroll").click()
        rule.waitForText("Casuals and consultants")
        // The name can match more than once, and the first match is the menu entry.
        rule.onAllNodesWithText("Casuals and consultants")[0].click()
        rule.waitForText("Casuals & consultants")
        // The period field is found by its current value, this month, and replaced with the test's
        // month.
        rule.onNode(hasSetTextAction() and hasText(thisPeriod())).performTextReplacement(period)
    }



    @Test fun monthShowsItsPaymentsAndTotals() {
        fresh("2031-01")
        payment("2031-01", "draft", "Gate relief"); payment("2031-01", "paid", "Night shift")
        open("2031-01")
        rule.waitForText("Gate relief")
        rule.onNodeWithText("Night shift").assertExists()
        // Two payments of 10,000 add up to 20,000 for the month.
        rule.onNodeWithText("Ksh 20,000.00").assertExists()
        // Below Ksh 24,000 in the month: no WHT, the net is the gross.
        rule.onNodeWithText("Ksh 0.00").assertExists()
        rule.onAllNodesWithText("Ksh 10,000.00").fetchSemanticsNodes().let { assertEquals(2, it.size) }
    }

    @Test fun companyAdminRecordsAPayment() {
        fresh("2031-02")
        open("2031-02", "carol@acme.example", "client-pass")
        fun add(work: String, gross: String) {
            rule.tap("New payment")
            // Dialog fields in order: payee id 1, description, work from, work to and gross.
            listOf("1", work, "2031-02-03", "2031-02-04", gross).forEachIndexed { i, v -> rule.dialogInput(i).performTextInput(v) }
            rule.tap("Save payment")
        }
        add("Fence repairs", "15000")
        rule.waitForText("Saved")
        val row = payments.first { it.s("description") == "Fence repairs" }
        // The first payment alone is under the monthly threshold, so its WHT is stored as 0.0, and
        // the payee's name comes back with the row.
        assertEquals(listOf("Fence repairs", "draft", "2031-02", "Kevin Ochieng", "0.0"),
            listOf(row.s("description"), row.s("status"), row.s("period"), row.s("name"), row.s("wht")))
        // The month reaches Ksh 24,000: 5% on each of its payments.
        add("Gate repairs", "10000")
        // 15,000 plus 10,000 is 25,000, so 5% applies to both payments: WHT of 750 and 500, 1,250
        // in all, leaving nets of 14,250 and 9,500.
        rule.waitForText("Ksh 1,250.00")
        listOf("750.00", "14,250.00", "500.00", "9,500.00").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun selectedPaymentsAreApproved() {
        fresh("2031-03")
        val a = payment("2031-03", "draft"); val b = payment("2031-03", "draft")
        open("2031-03")
        rule.waitForText("Job draft")
        // Two taps on Select pick both drafts before they are approved together.
        rule.tap("Select")
        rule.tap("Select")
        rule.tap("Approve selected")
        rule.waitForText("Approved.")
        assertEquals(listOf("approved", "approved"), listOf(status(a), status(b)))
    }

    @Test fun approvedPaymentsArePaidIntoAnMpesaBatch() {
        fresh("2031-04")
        val id = payment("2031-04", "approved", gross = 15000); payment("2031-04", "paid")
        open("2031-04")
        rule.waitForText("Job approved")
        rule.tap("Select")
        rule.tap("Pay 1 by M-Pesa")
        rule.waitForText("Sent to M-Pesa")
        assertEquals("processing", status(id))
        val batch = server.find("mpesa/batches", server.find("casual/payments", id).i("batch_id"))
        // The batch is found through the payment's batch_id. Its total is the net: 15,000 less 750
        // WHT, since the paid payment lifts the month to 25,000.
        assertEquals(listOf("casual", "prepared", "14250.0"), listOf(batch.s("kind"), batch.s("status"), batch.s("total")))
    }

    @Test fun anUnpaidPaymentIsRemoved() {
        fresh("2031-05")
        // Together the payments make 25,000, so both carry WHT before the removal.
        val id = payment("2031-05", "approved", gross = 15000); val other = payment("2031-05", "approved")
        open("2031-05")
        rule.waitForText("Job approved")
        // A single Remove is tapped, and the assertion below needs it to be the first seeded
        // payment's.
        rule.tap("Remove")
        rule.waitForText("Removed.")
        assertTrue(server.find("casual/payments", id) == null)
        // The month falls below Ksh 24,000 again: the other payment's WHT goes.
        assertEquals(listOf("0.0", "10000.0"), listOf(server.find("casual/payments", other).s("wht"), server.find("casual/payments", other).s("net")))
    }

    @Test fun statusStepsAbaAndRemittance() {
        fresh("2031-06")
        val id = payment("2031-06", "approved")
        open("2031-06")
        rule.waitForText("Job approved")
        rule.tap("Generate ABA")
        // Only the CASUAL- prefix of the batch reference is checked.
        rule.waitForText("ABA batch generated: CASUAL-")
        assertEquals("processing", status(id))
        // A processing payment offers a step to paid, and taking it stores the paid status.
        rule.waitForText("-> paid")
        rule.tap("-> paid")
        rule.waitForText("Payroll item paid.")
        assertEquals("paid", status(id))
        rule.tap("Remittance")
        rule.waitForText("Payee remittance advice prepared.")
    }

    /** Paid payments of Ksh 15,000 and 10,000 in [period], shown on the WHT tab at that month. */
    private fun whtMonth(period: String) {
        // Both payments are paid and total 25,000, so each has 5% WHT.
        fresh(period)
        payment(period, "paid", gross = 15000); payment(period, "paid")
        open(period)
        rule.onNodeWithText("Wht").click()
        // The WHT tab has its own period field, which also starts at this month.
        rule.onNode(hasSetTextAction() and hasText(thisPeriod())).performTextReplacement(period)
        // The payee's PIN appearing shows that the month's rows have loaded.
        rule.waitForText("A055555555F")
    }

    @Test fun whtMonthIsDownloadedAndFiled() {
        whtMonth("2031-07")
        rule.tap("Download iTax WHT return")
        rule.waitForText("WHT-consultancy-2031-07.csv")
        val csv = File(TestApp.context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "WHT-consultancy-2031-07.csv").readLines()
        // Each row holds PIN, name, type, gross, rate and WHT, in that order, and the header line
        // is dropped before comparing.
        assertEquals(listOf("A055555555F,Kevin Ochieng,Consultancy fees,15000.0,5,750.0", "A055555555F,Kevin Ochieng,Consultancy fees,10000.0,5,500.0"), csv.drop(1))
        rule.tap("File WHT")
        rule.dialogInput(0).performTextInput("PRN2031070001")
        rule.tap("Record filing")
        // Filing is complete once no "Not filed" text remains.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Not filed").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("PRN2031070001").assertExists()
        // The filing stores the month's WHT total: 750 plus 500 is 1,250.
        assertEquals(1250.0, server.lists.getValue("casual/wht").last().s("amount").toDouble(), 0.0)
    }

    @Test fun certificateOpensFromTheWhtTab() {
        whtMonth("2031-08")
        rule.tap("Certificate")
        rule.waitForText("Save as PDF")
        rule.onNodeWithText("Print").assertExists()
        // The certificate request must name payee 1 and the test month.
        assertTrue(server.requests.contains("GET /api/v1/casual/certificate?payee=1&period=2031-08"))
    }

    @Test fun payeesOpenFromTheCasualScreen() {
        open("2031-09")
        rule.tap("Payees")
        // The casual screen's title going away shows that the payees screen has replaced it.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Casuals & consultants").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("Payees").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test fun aDraftIsNotPaidAndOnlyUnpaidPaymentsCanBeRemoved() {
        fresh("2031-10")
        val draft = payment("2031-10", "draft"); val paid = payment("2031-10", "paid"); payment("2031-10", "processing")
        open("2031-10")
        rule.waitForText("Job draft")
        // One Remove: the draft's; the paid and processing payments offer none.
        assertEquals(1, rule.onAllNodes(hasText("Remove") and hasClickAction()).fetchSemanticsNodes().size)
        rule.tap("Select")
        // The selected draft can't be paid. The screen shows the refusal, and the draft keeps its
        // status.
        rule.tap("Pay 1 by M-Pesa")
        rule.waitForText("only approved payments can be paid")
        assertEquals("draft", status(draft))
        // A direct API delete of the paid payment must fail with status 409, and the payment must
        // stay paid.
        val refused = runCatching { runBlocking { Api(TestApp.store(), server.base).del("/v1/casual/payments/$paid") } }.exceptionOrNull()
        assertEquals(409, (refused as ApiError).status)
        assertEquals("paid", status(paid))
    }
}
