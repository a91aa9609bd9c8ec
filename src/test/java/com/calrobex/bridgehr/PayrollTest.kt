/*
 * Compose UI tests run under Robolectric and drive MainActivity against the in-process test server
 * held by TestApp. Each test first builds its data through Api calls made as the officer or admin
 * login, then signs in, which relaunches the activity, and moves through the drawer by tapping
 * buttons found by their text. Results are checked in four places: text on screen, the server's
 * stored lists, files saved to the app's downloads folder, and the HTML loaded into the document
 * WebView. The server's lists are read inside synchronized(server). Each new run takes a fresh
 * period from the shared runs counter, so a test's run never collides with seeded or earlier data.
 */
package com.calrobex.bridgehr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.ruleOf
import com.calrobex.bridgehr.stubs.s
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Payroll runs, documents, statutory returns and M-Pesa payouts, and the rules they rest on. */
@RunWith(AndroidJUnit4::class)
class PayrollTest {
    /**
     * An empty compose rule, because each test starts its own activity through TestApp.launch
     * rather than having the rule own one.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so every use reads TestApp.server at that moment.
     */
    private val server get() = TestApp.server
    /**
     * Holds the activity that is open now, if any. signedIn and signedInAsFinance close it before
     * launching a new one, and close() runs after each test.
     */
    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Kept in the companion object because JUnit makes a new PayrollTest for each test. The count
     * therefore carries across all tests in the JVM, and every call to run gets a different
     * period.
     */
    companion object { var runs = 0 }

    /**
     * Closes the last activity a test opened, so its scenario does not outlive the test.
     */
    @After fun close() { app?.close() }

    /**
     * Makes a new API client for the payroll officer's session on every call, so a call never
     * reuses an earlier client.
     */
    private fun officer() = Api(TestApp.session("olivia@savanna.example", "officer-pass"), server.base)
    /**
     * Makes a new client for the provider admin. This login decides the approvals the officer may
     * not make.
     */
    private fun admin() = Api(TestApp.session("ada@savanna.example", "admin-pass"), server.base)

    /** A run of company [tenant] for a month no other test uses, made by the payroll officer and moved on by [verbs]; the provider admin approves it. */
    private fun run(tenant: Int, vararg verbs: String): String = runBlocking {
        // Turns the counter into a year and month. Runs 0 to 11 give months 01 to 12 of the first
        // year, and run 12 gives month 01 of the following year. The counter is incremented as it
        // is read.
        val period = "%d-%02d".format(2040 + runs / 12, runs++ % 12 + 1)
        // The run is created by the officer, so the officer counts as its submitter for the
        // approval rule checked later.
        val id = officer().post("/v1/payroll/runs", jo("tenant_id" to tenant, "period" to period)).o().int("id")
        // Applies the verbs in the order given. "approve" goes through the admin, because the
        // officer who created and submitted the run is refused approval, as the submit-and-approve
        // test shows on screen.
        verbs.forEach { (if (it == "approve") admin() else officer()).post("/v1/payroll/runs/$id/$it") }
        // Returns the period, not the id, because the screens and stored() both find the run by
        // its period.
        period
    }

    /** A new company [name], added through the API as the app adds it; its id. */
    private fun company(name: String): Int = runBlocking {
        // Creates the company with a billing rate of zero and reads the id from the response
        // object.
        admin().post("/v1/setup/clients", jo("name" to name, "kra_pin" to "P051234567T", "billing_model" to "per_employee", "billing_rate" to 0)).o().int("id")
    }

    /** An employee [first] [last] of company [c] on a basic salary of [basic], added through the API as the app adds them; their id. */
    private fun employee(c: Int, first: String, last: String, basic: Int): Int = runBlocking {
        // The staff number is "NEW-" followed by the first name. The attendance and import CSVs in
        // later tests use this to match rows to the employee, so first names must differ within a
        // company.
        admin().post("/v1/r/employees", jo("tenant_id" to c, "first_name" to first, "last_name" to last, "staff_no" to "NEW-$first",
            "national_id" to "40111222", "hire_date" to "2024-01-01", "basic_salary" to basic, "payout_method" to "bank")).o().int("id")
    }

    /** The funding invoice finance drafts for the test's run of [period]; its id. */
    private fun fundingInvoice(period: String): Int {
        // Finds the run's id from the stored list. This depends on the period belonging to this
        // test alone.
        val run = stored(period).i("id")
        // Asks the server to draft the invoice. The response is not read; the id comes from the
        // stored list afterwards.
        runBlocking { admin().post("/v1/payroll/runs/$run/funding-invoice") }
        // Takes the last invoice whose run_id matches, which is the newest one for this run.
        // Reading happens under the server's lock, like every other read of its lists.
        return synchronized(server) { server.lists.getValue("billing/invoices").last { it.i("run_id") == run }.i("id") }
    }

    /** The stored run of a test's own [period]. */
    private fun stored(period: String) = synchronized(server) { server.lists.getValue("payroll/runs").last { it.s("period") == period } }

    /** The M-Pesa batch the payroll officer prepares from a new locked Baobab run (John Mwangi, whose first payment fails); its id. */
    private fun batch(): Int {
        val period = run(2, "submit", "review", "approve", "lock")
        return runBlocking {
            val api = officer()
            // Looks the run up again through the officer's own API list by period, taking the last
            // match, and uses its id for the batch request.
            val runId = api.get("/v1/payroll/runs").rows().last { it.str("period") == period }.int("id")
            api.post("/v1/mpesa/batches/from-run", jo("run_id" to runId)).o().int("id")
        }
    }

    /** Signs in as [login] working in company [client] (0: all companies). */
    private fun signedIn(login: String, password: String, client: Int = 0) {
        // Closes the running activity before the session changes, so the new client setting is not
        // applied to a screen that is still running.
        app?.close()
        // The company is set on the stored session before launch, so the app opens already working
        // in it.
        TestApp.session(login, password).client = client
        app = TestApp.launch()
        // The Menu button only appears once the signed-in shell is shown. It serves as the sign
        // that sign-in is complete.
        until { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Provider finance signs in through the form, with the SMS code. */
    private fun signedInAsFinance() {
        app?.close()
        // Clears the stored session so the app opens on the sign-in form instead of resuming the
        // previous login.
        TestApp.store().clear()
        app = rule.signIn("felix@savanna.example", "finance-pass")
        rule.waitForText("Enter your code")
        // The first text field on the code screen takes the SMS code, which is read back from the
        // test server. The `!!` fails the test if no code was sent.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(server.sentCode("felix@savanna.example")!!)
        rule.button("Sign in").click()
        until { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens the drawer's Payroll entry, then its section [tab]. */
    private fun payroll(tab: String? = null) {
        rule.onNodeWithContentDescription("Menu").click()
        rule.onNodeWithText("Payroll").click()
        // Waits for the tab label to appear before tapping, because the Payroll screen may not
        // have composed it yet.
        if (tab != null) { rule.waitForText(tab); rule.onNodeWithText(tab).click() }
    }

    /** The payroll officer opens the runs list's dialog [button] ("New run" or "Import") and fills in [company] and [period]. */
    private fun runDialog(button: String, company: String, period: String) {
        signedIn("olivia@savanna.example", "officer-pass")
        payroll()
        click(button)
        click("Choose a company…")
        // Picks a company by a substring match on its name followed by " · ". When several nodes
        // match, the last one is tapped.
        rule.onAllNodesWithText("$company · ", substring = true).onLast().click()
        // The first editable field in the dialog is the period. It is cleared before typing, so
        // any text already in it is replaced rather than added to.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(period)
    }

    /** Opens the (first) run of [period] from the runs list. */
    private fun openRun(period: String) {
        payroll()
        rule.waitForText(period)
        // When the period appears more than once, the first node is scrolled into view and opened.
        // Waiting for "Documents" then confirms the run detail screen is showing.
        rule.onAllNodesWithText(period)[0].shown().click()
        rule.waitForText("Documents")
    }

    /** Taps the button [text] once it is there ([n]th of several; in a dialog when [dialog]). */
    private fun click(text: String, n: Int = 0, dialog: Boolean = false) {
        // The last term only adds a requirement when dialog is true. Otherwise it repeats
        // isEnabled(), so the matcher is just enabled, clickable nodes with that text.
        val m = hasText(text) and hasClickAction() and isEnabled() and (if (dialog) hasAnyAncestor(isDialog()) else isEnabled())
        // Waits until the nth match exists. A negative n waits for at least one match.
        until { rule.onAllNodes(m).fetchSemanticsNodes().size > maxOf(n, 0) }
        // A negative n picks the last match, counted again at the moment of tapping. For example,
        // click("Open", -1) taps the bottom Open button on a list.
        rule.onAllNodes(m)[if (n < 0) rule.onAllNodes(m).fetchSemanticsNodes().size - 1 else n].shown().click()
    }

    private fun SemanticsNodeInteraction.shown() = rule.shown(this)
    /** Waits for [ok]; state written outside a composition is sent on while waiting (Robolectric may hold the frame that would). */
    private fun until(ok: () -> Boolean) = rule.waitUntil(15_000) { Snapshot.sendApplyNotifications(); ok() }
    /**
     * Passes if any node contains the text anywhere, even as part of a longer label.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits only until the file exists in the app's external downloads folder, then reads the
     * whole file as text.
     */
    private fun saved(name: String) = File(TestApp.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
        .also { f -> until { f.exists() } }.readText()

    /** The [i]th "Open" button of the run's Documents card (payslips, P9, register, EFT, M-Pesa schedule, filing status). */
    private fun openDoc(i: Int) = click("Open", i)

    /** The HTML the document screen shows. */
    private fun html(): String {
        // Walks the view tree depth first and collects every WebView under the given view.
        fun webs(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webs(g.getChildAt(it)) } }.orEmpty()
        var s = ""
        // Uses the last WebView found and reads the data Robolectric recorded for its latest
        // loadDataWithBaseURL call. It retries until that data is not empty.
        until { app!!.onActivity { a -> s = webs(a.window.decorView).lastOrNull()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty() }; s.isNotEmpty() }
        return s
    }

    /**
     * Counts the server's recorded requests that begin with a GET of this batch's path. Every poll
     * the screen makes shows up in this count.
     */
    private fun batchReads(id: Int) = server.requests.count { it.startsWith("GET /api/v1/mpesa/batches/$id") }

    @Test fun runsListOpensARunWithLinesTotalsFlagsAndDocuments() {
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2025-01")
        rule.onNodeWithText("Acme Ltd · January 2025").assertExists()
        // Each listed text has to appear somewhere on the run screen. The totals, the flags card
        // and the register entry are all checked together.
        assertTrue(listOf("Grace Wanjiru", "Peter Otieno", "Mary Akinyi", "Ksh 181,400", "Variance flags", "Payroll register").all(::shows))
    }

    @Test fun newRunIsWorkedOutFromEachEmployeesOwnPay() {
        val c = company("Tana Traders Ltd")
        employee(c, "Wanjiku", "Njeri", 50000)
        // This employee's salary is raised to 40,000 after creation. The expected figures only
        // hold if the run reads the current salary rather than the one first saved.
        val edited = employee(c, "Hassan", "Ali", 30000)
        runBlocking { admin().put("/v1/r/employees/$edited", jo("basic_salary" to 40000)) }
        runDialog("New run", "Tana Traders Ltd", "2031-05")
        click("Calculate")
        rule.waitForText("Tana Traders Ltd · May 2031")
        // 50,000: NSSF 480 + 2,520, SHIF 1,375, levy 750; tax on 44,875 is 8,245.85, less 2,400 relief. 40,000 likewise.
        assertTrue(shows("Payroll calculated.") && shows("Wanjiku Njeri") && shows("5,846") && shows("39,029") && shows("Hassan Ali") && shows("3,153"))
    }

    @Test fun daysWorkedAndOvertimeComeFromTheMonthsRegister() {
        val c = company("Lamu Boats Ltd")
        val emp = employee(c, "Amani", "Said", 54600)
        // The test server's current day. Its first seven characters become the run period, so the
        // punches fall inside the run's month.
        val today = server.day()
        runBlocking {
            val api = admin()
            // A seven-day week of 08:00–17:00 is 9 h × 7 × 52 ÷ 12 = 273 h a month: Ksh 54,600 is Ksh 200 an hour.
            api.put("/v1/setup/company", jo("client_id" to c, "work_start" to "08:00", "work_end" to "17:00", "work_days" to "7",
                "ot_weekday_rate" to 1.5, "ot_rest_rate" to 2))
            val clock = api.post("/v1/r/devices", jo("tenant_id" to c, "name" to "Boatyard clock")).o().int("id")
            // Two punches on one day, at 08:00 and 19:00. Together they make one day worked, with
            // two hours past the 17:00 end of the working day.
            api.post("/v1/attendance/import", jo("device_id" to clock, "file" to "NEW-Amani,$today,08:00\nNEW-Amani,$today,19:00\n"))
        }
        runDialog("New run", "Lamu Boats Ltd", today.take(7))
        click("Calculate")
        rule.waitForText("Payroll calculated.")
        // Two hours past 17:00 at 1.5 × Ksh 200: Ksh 600 of overtime, in a gross of Ksh 55,200.
        rule.waitForText("55,200")
        val line = synchronized(server) { server.lists.getValue("payroll/lines").last { it.i("employee_id") == emp } }
        // The server stores these figures as decimals, so the strings compared carry a trailing
        // ".0".
        assertEquals(listOf("1", "600.0", "55200.0"), listOf(line.s("days_worked"), line.s("overtime"), line.s("gross")))
    }

    @Test fun importedPayrollBecomesARunThatCannotBeRecalculated() {
        runDialog("Import", "Acme Ltd", "2031-06")
        click("Choose a CSV file")
        // The CSV holds a single row, for one staff number, so the imported run should contain
        // only that employee.
        val f = File(TestApp.context.cacheDir, "june.csv").apply {
            writeText("staff_no,basic,allowances,overtime,gross,paye,nssf,shif,ahl,other_deductions,net\nAC-002,30000,0,0,30000,1500,1800,825,450,0,25425\n")
        }
        app!!.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        rule.waitForText("june.csv")
        // The dialog's confirm button has the same label as the list button that opened the
        // dialog. Index 1 takes the second match.
        click("Import", 1)
        rule.waitForText("Acme Ltd · June 2031")
        assertTrue(shows("Payroll imported.") && shows("Peter Otieno") && shows("25,425") && shows("Submit for review"))
        // An imported run offers no Recalculate button, and it lists only the employee found in
        // the CSV.
        assertTrue(!shows("Recalculate") && !shows("Grace Wanjiru"))
        click("Statutory breakdown")
        rule.waitForText("Statutory remittances")
        // The pension and levy figures in the row expected below add up to these totals: 480 +
        // 1,320 + 480 + 1,320 = 3,600 and 450 + 450 = 900.
        assertTrue(shows("Ksh 3,600") && shows("Ksh 900"))
        click("Download CSV")
        assertTrue(saved("statutory-Acme Ltd-2031-06.csv").contains("AC-002,Peter Otieno,30000.0,1500.0,825.0,480.0,1320.0,480.0,1320.0,450.0,450.0"))
    }

    @Test fun aChangeSinceTheLastPayrollIsFlaggedAndAcceptedWithAReasonBeforeReview() {
        val c = company("Kilifi Salt Ltd")
        val emp = employee(c, "Wanjiku", "Njeri", 30000)
        runBlocking {
            val api = admin()
            // The July run records the 30,000 salary as the baseline. The August run is then
            // compared against it.
            api.post("/v1/payroll/runs", jo("tenant_id" to c, "period" to "2031-07"))
            api.put("/v1/r/employees/$emp", jo("basic_salary" to 60000))
            val el = api.post("/v1/r/pay-elements", jo("tenant_id" to c, "name" to "Transport", "code" to "TRANS", "kind" to "earning", "taxable" to true)).o().int("id")
            api.post("/v1/r/allowances", jo("tenant_id" to c, "employee_id" to emp, "pay_element_id" to el, "amount" to 5000, "from" to "2031-08-01"))
            api.post("/v1/payroll/runs", jo("tenant_id" to c, "period" to "2031-08"))
        }
        signedIn("olivia@savanna.example", "officer-pass", c)
        openRun("2031-08")
        // Submission stays disabled while any blocking flag is still open.
        rule.onNode(hasText("Submit for review") and hasClickAction()).assertIsNotEnabled()
        assertTrue(shows("Clear the flags first") && shows("Blocks") && shows("Net pay is 85% higher than last month.") && shows("An allowance of Ksh 5,000 is new this month."))
        click("Accept")
        // The first Accept in the dialog is made with no reason typed. The screen must refuse it
        // and ask for one.
        click("Accept", dialog = true)
        rule.waitForText("Say why you accept this flag.")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Back pay for December, agreed with HR.")
        // Once a reason is typed, the same dialog button records the acceptance, and Submit for
        // review becomes enabled.
        click("Accept", dialog = true)
        rule.waitForText("Flag accepted.")
        rule.waitForText("Back pay for December")
        rule.button("Submit for review").assertIsEnabled()
    }

    @Test fun afterAnImportOnlyTheAllowancesAboveTheImportedOnesAreFlaggedAsNew() {
        val c = company("Voi Sisal Ltd")
        val emp = employee(c, "Omari", "Juma", 40000)
        runBlocking {
            val api = admin()
            suspend fun allowance(name: String, amount: Int, from: String) {
                val el = api.post("/v1/r/pay-elements", jo("tenant_id" to c, "name" to name, "code" to name.uppercase(), "kind" to "earning", "taxable" to true)).o().int("id")
                api.post("/v1/r/allowances", jo("tenant_id" to c, "employee_id" to emp, "pay_element_id" to el, "amount" to amount, "from" to from))
            }
            // March imported with Omari's Ksh 3,000 transport allowance as one "Allowances" figure; in April he also gets a Ksh 2,000 meal allowance.
            allowance("Transport", 3000, "2032-01-01")
            officer().post("/v1/payroll/runs/import", jo("tenant_id" to c, "period" to "2032-03", "file" to
                "staff_no,basic,allowances,overtime,gross,paye,nssf,shif,ahl,other_deductions,net\nNEW-Omari,40000,3000,0,43000,5500,2580,1183,645,0,33092\n"))
            allowance("Meal", 2000, "2032-04-01")
            officer().post("/v1/payroll/runs", jo("tenant_id" to c, "period" to "2032-04"))
        }
        signedIn("olivia@savanna.example", "officer-pass", c)
        openRun("2032-04")
        rule.waitForText("Omari Juma")
        // The three checks cover the new amount alone, the amount already carried in March, and
        // the two allowances added together. Only the first may be shown.
        assertTrue(shows("An allowance of Ksh 2,000 is new this month.") && !shows("Ksh 3,000 is new") && !shows("Ksh 5,000 is new"))
    }

    @Test fun aRunIsSubmittedReviewedApprovedInApprovalsByAnotherPersonAndLocked() {
        val period = run(2)
        signedIn("olivia@savanna.example", "officer-pass")
        openRun(period)
        // Each button is followed by the message it produces. Waiting for that message keeps the
        // next tap from landing before the status changes.
        for ((button, done) in listOf("Recalculate" to "Payroll recalculated.", "Submit for review" to "Submitted for review.", "Mark reviewed" to "Reviewed.")) {
            click(button)
            rule.waitForText(done)
        }
        click("Approve payroll")
        // The officer submitted the run, so the app refuses the officer's approval and shows why.
        rule.waitForText("You submitted this payroll, so someone else must approve it.")
        signedIn("ben@baobab.example", "client-pass")
        rule.onNodeWithContentDescription("Menu").click()
        click("Approvals")
        // The approvals entry names the month in English, so the period is formatted in the same
        // way to find it.
        rule.waitForText("Payroll Baobab Foods Ltd ${YearMonth.parse(period).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))}")
        click("Approve")
        rule.waitForText("Approved.")
        assertEquals("approved", stored(period).s("status"))
        signedIn("olivia@savanna.example", "officer-pass")
        openRun(period)
        click("Lock payroll")
        rule.waitForText("Payroll approved and locked.")
        rule.waitForText("Pay by M-Pesa")
        assertTrue(shows("Locked · pay date"))
    }

    @Test fun underATwoCheckerRuleARunIsApprovedOnlyBySecondDifferentChecker() {
        val period = run(2, "submit", "review")
        // Raises the stored payroll_run approval rule to two levels. The same server is used by
        // every test, so the finally block puts it back to 1.
        val payrollRunRule = synchronized(server) { server.ruleOf("payroll_run")!!.also { it["levels"] = JsonPrimitive(2) } }
        try {
            signedIn("ben@baobab.example", "client-pass")
            rule.onNodeWithContentDescription("Menu").click()
            click("Approvals")
            rule.waitForText("Payroll Baobab Foods Ltd")
            click("Approve")
            rule.waitForText("1 of 2 checks")
            // One check out of two leaves the run in "reviewed".
            assertEquals("reviewed", stored(period).s("status"))
            signedIn("ada@savanna.example", "admin-pass")
            rule.onNodeWithContentDescription("Menu").click()
            click("Approvals")
            rule.waitForText("1 of 2 checks")
            click("Approve")
            // The second approval is made by a different login. The test waits on the stored
            // status instead of on screen text.
            until { stored(period).s("status") == "approved" }
        } finally {
            synchronized(server) { payrollRunRule["levels"] = JsonPrimitive(1) }
        }
    }

    @Test fun financeInvoicesTheCompanyForFundingOnce() {
        // The run is approved but not locked, and funding is invoiced at that stage.
        val period = run(1, "submit", "review", "approve")
        signedInAsFinance()
        openRun(period)
        click("Invoice the company for funding")
        rule.waitForText("Funding invoice drafted.")
        // The button disappears once the invoice exists, so the invoice is drafted only once.
        until { !shows("Invoice the company for funding") }
        val inv = server.lists.getValue("billing/invoices").last()
        // The stored status is a JSON string. Its toString includes the quotes, so they are
        // trimmed before comparing.
        assertEquals("draft", inv["status"]?.toString()?.trim('"'))
    }

    @Test fun aLockedRunIsPaidByMpesaAndTheBatchWaitsForFinance() {
        val period = run(2, "submit", "review", "approve", "lock")
        signedIn("olivia@savanna.example", "officer-pass")
        openRun(period)
        click("Pay by M-Pesa")
        rule.waitForText("M-Pesa payout prepared. Finance must release it.")
        rule.waitForText("Prepared by Olivia Officer")
        assertTrue(shows("John Mwangi") && !shows("Release and pay"))
    }

    @Test fun aRunIsPaidByMpesaOnlyOnceItsFundingInvoiceIsPaid() {
        val period = run(2, "submit", "review", "approve", "lock")
        val inv = fundingInvoice(period)
        signedIn("olivia@savanna.example", "officer-pass")
        openRun(period)
        click("Pay by M-Pesa")
        // With the funding invoice drafted and unpaid, the officer is blocked.
        rule.waitForText("has not paid the funding for this payroll yet")
        // The officer is not offered the override dialog that the admin gets in the next test.
        assertTrue(!shows("Pay before the company has funded it?"))
        runBlocking {
            val api = admin()
            api.post("/v1/billing/invoices/$inv/issue")
            // Issues the invoice and pays its whole stored balance, under a reference unique to
            // the invoice. After that the same button succeeds.
            api.post("/v1/billing/payments", jo("invoice_id" to inv, "reference" to "FT31X$inv", "amount" to storedRow("billing/invoices", inv)!!.s("balance").toDouble()))
        }
        click("Pay by M-Pesa")
        rule.waitForText("M-Pesa payout prepared. Finance must release it.")
    }

    @Test fun anUnfundedRunIsPaidOnlyByTheAdminWithAReason() {
        val period = run(2, "submit", "review", "approve", "lock")
        fundingInvoice(period)
        signedIn("ada@savanna.example", "admin-pass")
        openRun(period)
        click("Pay by M-Pesa")
        rule.waitForText("Pay before the company has funded it?")
        // Pay anyway stays disabled until a reason is typed in the dialog's field.
        rule.onNode(hasText("Pay anyway") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("RTGS confirmed by Baobab's finance manager, ref 8841.")
        click("Pay anyway", dialog = true)
        rule.waitForText("Prepared by Ada Admin")
        assertTrue(shows("John Mwangi"))
        // The reason typed is stored on the newest batch exactly as entered.
        assertEquals("RTGS confirmed by Baobab's finance manager, ref 8841.", server.lists.getValue("mpesa/batches").last()["override_reason"]?.toString()?.trim('"'))
    }

    @Test fun aLockedRunIsMarkedPaidByBank() {
        val period = run(2, "submit", "review", "approve", "lock")
        signedIn("olivia@savanna.example", "officer-pass")
        openRun(period)
        click("Mark bank paid")
        rule.waitForText("Payroll marked paid.")
        rule.waitForText("Paid · pay date")
    }

    @Test fun theBankFilesAreSavedUnderTheServersNames() {
        val period = run(2, "submit", "review", "approve", "lock")
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2025-01")
        // The fourth Open button on the documents card, which is the EFT entry in the order the
        // helper lists.
        openDoc(3)
        assertEquals(listOf("staff_no,name,bank_account,net", "AC-001,Grace Wanjiru,0100123456,69016.4"), saved("bank-Acme Ltd-2025-01.csv").lines())
        openRun(period)
        click("Bank file")
        // For the new run, the saved file's entire content is the header line, under a name built
        // from the company and period.
        assertEquals("staff_no,name,bank_account,net", saved("bank-file-Baobab Foods Ltd-$period.csv"))
    }

    @Test fun registerSummaryAndMpesaScheduleAreSaved() {
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2024-12")
        click("Export summary")
        assertTrue(saved("employee_summary-Acme Ltd-2024-12.csv").contains("AC-002,Peter Otieno,36000"))
        openDoc(2)
        assertTrue(saved("summary-Acme Ltd-2024-12.csv").startsWith("staff_no,name,days_worked,basic"))
        openDoc(4)
        assertTrue(saved("mpesa-Acme Ltd-2024-12.csv").contains("Peter Otieno"))
    }

    @Test fun statutoryReturnFilesAreSaved() {
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2024-12")
        // A final run's returns are open: their buttons carry no lock.
        rule.onAllNodes(hasText("CSV") and hasClickAction())[0].shown().click()
        assertTrue(saved("P10-Acme Ltd-2024-12.csv").contains("A022222222C,Peter Otieno,36000,31680,3009"))
    }

    @Test fun payslipsOpenForTheRunAndForOneLine() {
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2024-12")
        openDoc(0)
        rule.waitForText("Print")
        assertTrue(html().let { it.contains("Payslip · December 2024") && it.contains("Peter Otieno") && it.contains("29,301") })
        click("Back")
        rule.waitForText("Documents")
        rule.onNodeWithText("Peter Otieno").shown().click()
        rule.waitForText("Print")
        assertTrue(html().contains("Net pay"))
    }

    @Test fun p9CardsOpenOnceTheRunIsFinal() {
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2025-01")
        openDoc(1)
        rule.waitForText("P9 cards are ready once the payroll is locked.")
        openRun("2024-12")
        openDoc(1)
        rule.waitForText("Print")
        assertTrue(html().let { it.contains("P9A · 2024") && it.contains("A022222222C") && it.contains("December 2024") })
    }

    @Test fun statutoryBreakdownShowsEachAgencyAndSavesACsv() {
        signedIn("olivia@savanna.example", "officer-pass")
        openRun("2025-01")
        click("Statutory breakdown")
        rule.waitForText("Statutory remittances")
        assertTrue(listOf("Ksh 25,656", "Pension, tiers I and II", "Housing levy", "Training levy", "Total to pay by 9 Feb 2025").all(::shows))
        click("Download CSV")
        assertTrue(saved("statutory-Acme Ltd-2025-01.csv").contains("AC-003,Mary Akinyi,48000,5307.35"))
    }

    @Test fun aReturnIsRecordedAsFiledWithItsPrn() {
        // The first return listed, the December 2024 run's P10, unfiled again (a rerun finds it filed by the first try).
        dropStoredRows("stat/filings") { it.i("run_id") == 1 && it.s("kind") == "P10" }
        signedIn("olivia@savanna.example", "officer-pass")
        payroll("Statutory")
        click("Mark filed")
        rule.waitForText("Record the P10 return as filed")
        // Saving with the PRN field empty must produce the prompt for it. The PRN is typed only
        // after that.
        click("Save", dialog = true)
        rule.waitForText("Enter the PRN of the return.")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("2025P10X77")
        click("Save", dialog = true)
        rule.waitForText("Return recorded as filed.")
        rule.waitForText("PRN 2025P10X77")
    }

    @Test fun financeListsPayoutBatchesAndOpensOne() {
        batch()
        signedInAsFinance()
        payroll("Payouts")
        // Opens the last batch on the payouts list.
        click("Open", -1)
        rule.waitForText("Prepared by Olivia Officer")
        assertTrue(shows("Release and pay"))
    }

    @Test fun aBatchShowsItsRecipientsAndIsFollowedOnlyWhileReleased() {
        val id = batch()
        signedIn("ada@savanna.example", "admin-pass")
        payroll("Payouts")
        click("Open", -1)
        rule.waitForText("Recipients")
        assertTrue(shows("John Mwangi"))
        // While the batch has not been released, three seconds of waiting must leave only the
        // single read that opened it. The screen does not poll yet.
        Thread.sleep(3_000)
        rule.waitForIdle()
        assertEquals(1, batchReads(id))
        click("Release and pay")
        rule.waitForText("Released. Sending to M-Pesa…")
        // After release, the screen keeps reading the batch until a payment shows Failed. At least
        // three reads are expected.
        until { shows("Failed") && batchReads(id) >= 3 }
        val reads = batchReads(id)
        // Once a payment has failed, no further reads happen over the next three seconds. Polling
        // has stopped.
        Thread.sleep(3_000)
        rule.waitForIdle()
        assertEquals(reads, batchReads(id))
    }

    @Test fun aBatchIsReleasedByFinanceButNeverByWhoeverPreparedIt() {
        val period = run(2, "submit", "review", "approve", "lock")
        signedIn("ada@savanna.example", "admin-pass")
        openRun(period)
        click("Pay by M-Pesa")
        rule.waitForText("Prepared by Ada Admin")
        // The admin prepared this batch, so the admin is told someone else must release it, and
        // the release button is hidden.
        rule.waitForText("A different person must release this batch.")
        assertTrue(!shows("Release and pay"))
        signedInAsFinance()
        payroll("Payouts")
        click("Open", -1)
        click("Release and pay")
        rule.waitForText("Released. Sending to M-Pesa…")
        rule.waitForText("released by Felix Finance")
    }

    @Test fun aFailedPaymentIsRetried() {
        val id = batch()
        runBlocking {
            val api = admin()
            // Finds the b2c_release approval raised for this batch and approves it as the admin,
            // who did not prepare the batch.
            val a = api.get("/v1/approvals").rows().last { it.str("kind") == "b2c_release" && it.int("entity_id") == id }
            api.post("/v1/approvals/${a.int("id")}/decide", jo("approve" to true))
            // Reads the batch twice through the API, as the screen's polling does, before the app
            // is opened. The test then waits for the Retry button.
            repeat(2) { api.get("/v1/mpesa/batches/$id") }
        }
        signedIn("ada@savanna.example", "admin-pass")
        payroll("Payouts")
        click("Open", -1)
        rule.waitForText("Retry")
        click("Retry")
        rule.waitForText("Retrying.")
        // The retry is complete when no Failed is left on screen and at least one Paid appears.
        until { !shows("Failed") && rule.onAllNodesWithText("Paid").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun onlyTheCompanyApprovesItsPayrollAndOnlyTheOfficerLocksIt() {
        val period = run(1, "submit", "review")
        signedIn("olivia@savanna.example", "officer-pass")
        openRun(period)
        // The officer can reopen a reviewed run but is never shown the approve button for it.
        assertTrue(shows("Reopen") && !shows("Approve payroll"))
        signedIn("carol@acme.example", "client-pass")
        openRun(period)
        click("Approve payroll")
        rule.waitForText("Payroll approved.")
        rule.waitForText("Approved · pay date")
        // After the company approves, its user sees no lock, reopen or M-Pesa payment action.
        // Those remain with the provider's staff.
        assertTrue(!shows("Lock payroll") && !shows("Reopen") && !shows("Pay by M-Pesa"))
    }
}
