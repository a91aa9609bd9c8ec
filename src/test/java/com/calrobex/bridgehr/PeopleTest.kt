package com.calrobex.bridgehr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.leaveBalances
import com.calrobex.bridgehr.stubs.obj
import com.calrobex.bridgehr.stubs.register
import com.calrobex.bridgehr.stubs.ruleOf
import com.calrobex.bridgehr.stubs.s
import com.calrobex.bridgehr.stubs.strings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.UUID

/** Approvals and their rules, leave, attendance (the register and the employee's attendance panel) and the check-in review, and the maker-checker rules they rest on. */
@RunWith(AndroidJUnit4::class)
class PeopleTest {
    /**
     * The rule launches nothing; signIn starts the activity and keeps it in app, so close() can
     * end it and the import test can reach it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server get() = TestApp.server
    private var app: ActivityScenario<MainActivity>? = null

    /** Each test's activity ends with it, so no window of one test is still measured in the next. */
    @After fun close() { app?.close() }

    private fun signIn(login: String, password: String) = rule.signIn(login, password).also { app = it }

    /** [body] posted to [path] by [login], as that user's own app would; the device is signed out again. */
    private fun asUser(login: String, password: String, path: String, body: JsonObject): JsonObject = runBlocking {
        val store = TestApp.session(login, password)
        // Returns the response object, so a test can read the id of the row it just made.
        Api(store, server.base).post(path, body).o().also { store.clear() }
    }

    /**
     * The request is made from the employee's own login, so the checkers who sign in later are
     * never its maker.
     */
    private fun peterAsksLeave(from: String, to: String) =
        asUser("0712000202", "2468", "/v1/leave/requests", jo("leave_type_id" to 1, "start_date" to from, "end_date" to to, "reason" to "Family"))

    /**
     * Throws on a missing row, so a wait fails with an error rather than comparing against null.
     */
    private fun row(key: String, id: Int) = server.find(key, id)!!

    /** Waits for the stand-in to hold what the last step did (a success toast may already be gone). */
    private fun until(done: () -> Boolean) = rule.waitUntil(15_000, done)

    /** An employee's balance of one leave type, as the stand-in works it out. */
    private fun balance(employee: Int, code: String) = synchronized(server) { server.leaveBalances(row("users", 1), mapOf("employee" to "$employee")) }
        .first().obj("balances").obj(code).s("balance").toDouble()

    /** Someone hired at Acme today, so that today is their register's only day; their id. */
    private fun newHire(first: String) = addStoredRow("r/employees", "tenant_id" to 1, "first_name" to first, "last_name" to "Test",
        "staff_no" to "AC-$first", "hire_date" to server.day(), "site_id" to 2, "status" to "active")

    /** A new hire [first] who checks in (and out, in turn) at the branch from the field app, stamped [at]. */
    private fun checkedInToday(first: String, vararg at: String) {
        val id = newHire(first)
        // A login unique to each hire: id 42 gives "254799000042"; %05d pads to five digits, and
        // larger ids make it longer.
        val phone = "2547990%05d".format(id)
        addStoredRow("users", "name" to "$first Test", "phone" to phone, "role" to "employee", "tenant_id" to 1, "employee_id" to id, "pin" to "1357", "active" to true)
        // Even places are check-ins and odd ones check-outs, so ("t0", "t1", "t2") punches in,
        // out, in.
        at.forEachIndexed { i, t -> asUser(phone, "1357", "/v1/field/checkin", jo("client_uuid" to UUID.randomUUID().toString(),
            "kind" to if (i % 2 == 0) "in" else "out", "at" to t, "lat" to -1.3199, "lng" to 36.8511, "in_zone" to true)) }
    }

    /** Taps today's square on the register's last row (the newest hire) until its tip shows [tip] (a tap while the register reloads is lost). */
    private fun todaysSquare(tip: String) {
        // The square's text is the day of the month (2025-03-07 gives "7"); the last such button
        // is on the newest hire's row. Three tries of 5 s each.
        repeat(3) { buttons("${LocalDate.parse(server.day()).dayOfMonth}").tap(); if (runCatching { rule.waitForText(tip, 5_000) }.isSuccess) return }
        throw AssertionError("Today's square never showed \"$tip\".")
    }

    /** Runs [body] with the stand-in's clock at noon on the next [day] of the week (today when it is one), then puts the clock back. */
    private fun onNext(day: DayOfWeek, body: (LocalDate) -> Unit) {
        val clock = server.now
        // nextOrSame keeps today when it is already that weekday; otherwise it moves up to six
        // days ahead.
        val date = LocalDate.parse(server.day()).with(TemporalAdjusters.nextOrSame(day))
        server.now = { date.atTime(12, 0).toInstant(server.zone).toEpochMilli() }
        // The clock is put back even when the body fails, so later tests run on the real day.
        try { body(date) } finally { server.now = clock }
    }

    /** Opens the employee [first] from People and waits for their "Days at work" button to count [days]. */
    private fun daysAtWork(first: String, days: Int) {
        open("People")
        // Exactly one text input means the list with its search box is showing, not a form.
        until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasSetTextAction()).performTextInput(first)
        // Mary, who doesn't match, disappearing shows the filter has been applied before the row
        // is opened.
        rule.waitGone("Mary")
        rule.openRow(first)
        rule.tapShown("More")
        // Both texts are matched on one node, so the count must be on the same button as the
        // label.
        until { rule.onAllNodes(hasText("Days at work") and hasText("$days")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens a page from the drawer: a sidebar entry, then (for a module) its section tab. */
    private fun open(entry: String, tab: String? = null) {
        rule.waitForText("Sign out")
        rule.onNodeWithContentDescription("Menu").click()
        rule.button(entry).click()
        if (tab != null) { rule.waitForText(tab); rule.button(tab).click() }
    }

    /** The [i]th button or link showing [text] (the last when [i] is -1), once the page shows that many. */
    private fun buttons(text: String, i: Int = -1): SemanticsNodeInteraction {
        val all = { rule.onAllNodes(hasText(text) and hasClickAction()) }
        // With i = -1 this waits for at least one match; with i = 1 it waits for two.
        rule.waitUntil(15_000) { all().fetchSemanticsNodes().size > maxOf(i, 0) }
        return if (i < 0) all().onLast() else all()[i]
    }

    /** Scrolls the node into view (tables scroll sideways) and taps it; what the tap changes is sent on at once (see TestApp's back). */
    private fun SemanticsNodeInteraction.tap() { runCatching { performScrollTo() }; click(); Snapshot.sendApplyNotifications() }

    /** The first picker showing [current], then its option [choice]. */
    private fun pick(current: String, choice: String) {
        // Index 0 is the first picker still showing [current]; once one is chosen it shows its
        // choice, so a second call with "Choose…" reaches the next picker.
        buttons(current, 0).click()
        buttons(choice).click()
    }

    private fun fields(): List<SemanticsNodeInteraction> =
        rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indices.map { rule.onAllNodes(hasSetTextAction())[it] }

    private fun signOutAndIn(login: String, password: String) {
        rule.button("Sign out").click()
        rule.waitForText("Password or PIN")
        // Input 0 is the login and input 1 the password.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(login)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        rule.button("Sign in").click()
    }

    @Test fun approvalsApproveAndARejectionNeedsAReasonThatReachesTheRequest() {
        val a = peterAsksLeave("2025-03-03", "2025-03-04")
        val b = peterAsksLeave("2025-03-10", "2025-03-13")
        signIn("carol@acme.example", "client-pass")
        open("Approvals")
        rule.waitForText("Peter Otieno: Annual leave, 4 days")
        // The list shows b first, so the second Approve is a's.
        buttons("Approve", 1).tap()
        until { row("leave/requests", a.int("id")).s("status") == "approved" }
        buttons("Reject", 0).tap()
        rule.waitForText("Reason (sent to the maker)")
        // The first Reject opened the reason box; the last Reject is that box's own button.
        buttons("Reject").tap()
        rule.waitForText("A reason is required.")
        // An empty reason sends nothing: b is still pending.
        assertEquals("pending", row("leave/requests", b.int("id")).s("status"))
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Stock-take that week")
        buttons("Reject").tap()
        until { row("leave/requests", b.int("id")).s("status") == "rejected" }
        assertEquals("Stock-take that week", row("leave/requests", b.int("id")).s("reject_reason"))
    }

    @Test fun aTwoCheckerRequestWaitsForASecondDifferentChecker() {
        val loan = asUser("0712000202", "2468", "/v1/payroll/loan-requests",
            jo("kind" to "advance", "amount" to 7000, "installment" to 3500, "reason" to "Rent"))
        signIn("carol@acme.example", "client-pass")
        open("Approvals")
        rule.waitForText("salary advance Ksh 7,000")
        buttons("Approve", 0).tap()
        // One check is recorded and the request still needs a second.
        rule.waitForText("1 of 2 checks · Carol Kamau")
        buttons("Approve", 0).tap()
        rule.waitForText("You made the first check.")
        // The same checker's second Approve is refused and the request stays pending.
        assertEquals("pending", row("payroll/loan-requests", loan.int("id")).s("status"))
        signOutAndIn("ada@savanna.example", "admin-pass")
        open("Approvals")
        rule.waitForText("salary advance Ksh 7,000")
        buttons("Approve", 0).tap()
        until { row("payroll/loan-requests", loan.int("id")).s("status") == "approved" }
    }

    @Test fun rulesAreEditedFromTheSettingsHubAndSaved() {
        // Starts from one level and client_admin only, so a rerun finds the rule as the first try
        // did.
        synchronized(server) { server.ruleOf("profile_change")!!.let { it["levels"] = JsonPrimitive(1); it["checker_roles"] = JsonArray(listOf(JsonPrimitive("client_admin"))) } }
        signIn("ada@savanna.example", "admin-pass")
        open("Approvals")
        rule.button("Maker-checker rules").click()
        rule.button("Approval rules").click()
        rule.waitForText("Profile changes")
        buttons("Edit").tap()
        // Leaves "client_admin, supervisor" in the box; the saved list holds both roles without
        // the space.
        rule.inputUnder("Roles that may check").run { performTextReplacement("client_admin,"); performTextInput(" supervisor") }
        pick("One checker", "Two checkers")
        rule.button("Save rule").click()
        until { server.ruleOf("profile_change")!!.i("levels") == 2 }
        assertEquals(listOf("client_admin", "supervisor"), server.ruleOf("profile_change")!!.strings("checker_roles"))
    }

    @Test fun aLeaveRequestForAnEmployeeGoesToApprovalsWhereItsMakerMayNotCheckIt() {
        signIn("carol@acme.example", "client-pass")
        open("People", "Leave")
        rule.button("New request").click()
        rule.waitForText("New leave request")
        pick("Choose…", "Mary Akinyi")
        pick("Choose…", "Sick leave")
        // The form's last three inputs are the start date, the end date and the reason.
        val f = fields().takeLast(3)
        f[0].performTextInput("2025-04-07")
        f[1].performTextInput("2025-04-08")
        f[2].performTextInput("Clinic")
        rule.button("Send for approval").click()
        // 7 and 8 April 2025 are a Monday and a Tuesday, so the request counts 2 days.
        until { server.lists.getValue("leave/requests").last().s("start_date") == "2025-04-07" }
        val req = server.lists.getValue("leave/requests").last()
        assertEquals("Mary Akinyi" to 2, req.s("employee_name") to req.i("days"))
        open("Approvals")
        rule.waitForText("Mary Akinyi: Sick leave, 2 days")
        buttons("Approve", 0).tap()
        // Carol made this request, so her Approve is refused.
        rule.waitForText("You can't approve your own request.")
        // Read before the second checker approves, so the 2 days taken off can be checked.
        val sick = balance(3, "SL")
        signOutAndIn("grace@acme.example", "super-pass")
        open("Approvals")
        rule.waitForText("Mary Akinyi: Sick leave, 2 days")
        buttons("Approve", 0).tap()
        until { req.s("status") == "approved" }
        assertEquals(sick - 2, balance(3, "SL"), 0.001)
    }

    @Test fun balancesShowEachPersonsDaysPerLeaveType() {
        signIn("carol@acme.example", "client-pass")
        open("People", "Leave")
        // Both balances of employee 1 are shown to one decimal.
        listOf("AL", "SL").forEach { c -> rule.waitUntil(15_000) { rule.onAllNodes(hasText(fmt(balance(1, c), 1))).fetchSemanticsNodes().isNotEmpty() } }
        rule.onNode(hasText("Grace Wanjiru")).assertExists()
        rule.onNode(hasText("John Mwangi")).assertDoesNotExist()
    }

    @Test fun thisMonthsLeaveIsAddedOnce() {
        // No month added yet (a rerun of this test would find this one added).
        synchronized(server) { server.lists.getValue("leave/balances").forEach { it["accrued"] = JsonArray(emptyList()) } }
        val before = balance(3, "AL")
        signIn("carol@acme.example", "client-pass")
        open("People", "Leave")
        rule.button("Add this month's leave").click()
        until { balance(3, "AL") > before }
        // One month adds 1.75 days: 10.0 becomes 11.75.
        assertEquals(before + 1.75, balance(3, "AL"), 0.001)
        rule.button("Add this month's leave").click()
        rule.waitForText("was already added.")
        // The second add is refused and the balance is unchanged.
        assertEquals(before + 1.75, balance(3, "AL"), 0.001)
    }

    @Test fun daysPerYearAreSavedPerLeaveTypeAndTheBalancesFollow() {
        // Reset to 90, so a rerun finds the same input even after an earlier try saved 98.
        synchronized(server) { row("r/leave-types", 3)["days_per_year"] = JsonPrimitive(90) }
        signIn("carol@acme.example", "client-pass")
        open("People", "Leave")
        rule.waitForText("Unpaid, no limit")
        rule.onNode(hasText("90") and hasSetTextAction()).performTextReplacement("98")
        rule.button("Save days").click()
        until { row("r/leave-types", 3).i("days_per_year") == 98 }
        rule.waitForText(fmt(balance(1, "ML"), 1))
    }

    @Test fun aCheckInStampedInUtcIsReadOnTheCompanysClock() {
        // On a working day, 05:02 UTC is 08:02 in Nairobi, after Acme's 08:00 start.
        onNext(DayOfWeek.WEDNESDAY) { day ->
            checkedInToday("Zawadi", "${day}T05:02:25Z")
            signIn("carol@acme.example", "client-pass")
            open("People", "Attendance")
            // No check-out yet, so the tip's range has no end time.
            todaysSquare("Late · 08:02–")
        }
    }

    @Test fun theCompanysWorkingWeekDecidesRestDaysAndTheDaysOfALeaveRequest() {
        // Friday 9 to Monday 12 May 2025 is two working days in Acme's five-day week.
        assertEquals(2, peterAsksLeave("2025-05-09", "2025-05-12").int("days"))
        // The stand-in's today is a Saturday: in a six-day week, a Saturday without punches is absent.
        onNext(DayOfWeek.SATURDAY) { saturday -> try {
            synchronized(server) { row("r/clients", 1)["work_days"] = JsonPrimitive("6") }
            // A hire with no punches on the Saturday.
            newHire("Sabina")
            signIn("carol@acme.example", "client-pass")
            open("People", "Attendance")
            todaysSquare("Absent")
            // In Acme's five-day week the Saturday is a rest day: worked, it is present, never late, and its hours are overtime.
            synchronized(server) { row("r/clients", 1)["work_days"] = JsonPrimitive("5") }
            checkedInToday("Sefu", "${saturday}T09:00:00+03:00", "${saturday}T11:30:00+03:00")
            // A fresh activity, so nothing loaded under the six-day week is shown again.
            app?.close()
            signIn("carol@acme.example", "client-pass")
            open("People", "Attendance")
            // 09:00 to 11:30 is 2.5 hours.
            todaysSquare("Present · 09:00–11:30 · 2.5 h")
            // The register's last row is Sefu, the newest hire.
            val sefu = synchronized(server) { server.register(row("users", 1), mapOf("client" to "1")).last() }
            assertEquals(2.5, sefu.s("ot_rest_hours").toDouble(), 0.001)
        } finally {
            // The five-day week is restored even when the body fails, so later tests see Acme's
            // usual week.
            synchronized(server) { row("r/clients", 1)["work_days"] = JsonPrimitive("5") }
        } }
    }

    @Test fun aCorrectionGoesToApprovalsAndOnceCheckedBecomesTheRegistersDayAndCounts() {
        val today = server.day()
        newHire("Baraka")
        signIn("carol@acme.example", "client-pass")
        open("People", "Attendance")
        rule.button("Correction").click()
        rule.waitForText("Attendance correction")
        pick("Choose…", "Baraka Test")
        // In order: the date, the start time, the end time and the reason.
        val f = fields()
        f[0].performTextInput(today)
        f[1].performTextInput("08:00")
        f[2].performTextInput("16:30")
        f[3].performTextInput("Clock was offline")
        rule.button("Send for approval").click()
        until { server.lists.getValue("attendance/corrections").any { it.s("reason") == "Clock was offline" } }
        // The maker sees the correction too, but it is left for a second checker.
        open("Approvals")
        rule.waitForText("Baraka Test: $today 08:00–16:30")
        signOutAndIn("grace@acme.example", "super-pass")
        open("Approvals")
        rule.waitForText("Baraka Test: $today 08:00–16:30")
        buttons("Approve", 0).tap()
        until { server.lists.getValue("attendance/corrections").last().s("status") == "approved" }
        open("People", "Attendance")
        // 08:00 to 16:30 is 8.5 hours.
        todaysSquare("Present · 08:00–16:30 · 8.5 h")
        daysAtWork("Baraka", 1)
    }

    @Test fun aCheckInAndAnImportedDeviceLogMakeTodayOnTheRegisterAndTheEmployeesPanel() {
        val today = server.day()
        checkedInToday("Imani", "${today}T07:40:00+03:00")
        signIn("carol@acme.example", "client-pass")
        open("People", "Attendance")
        rule.button("Import").click()
        pick("Choose…", "Warehouse gate clock")
        val uri = Uri.parse("content://test/attlog.txt")
        // One line matches the hire's staff number AC-Imani, one names an unknown number, and one
        // cannot be read.
        val log = "AC-Imani,$today,17:05\nZZ-999,$today,08:10\nnot a punch\n".toByteArray()
        rule.button("Choose a file…").click()
        // Lets the picker's launch be recorded before it is answered.
        rule.waitForIdle()
        app!!.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(log))
            val s = shadowOf(a)
            // Answers the file picker with the URI, whose bytes the shadow content resolver
            // serves.
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Pushes the picked file into the screen's state at once.
        Snapshot.sendApplyNotifications()
        rule.waitForText("attlog.txt")
        rule.button("Import log").click()
        listOf("1 new punches", "0 already loaded", "1 unknown staff numbers", "1 unreadable lines").forEach { rule.waitForText(it) }
        // The same log again adds nothing: its punch is counted as already loaded.
        rule.button("Import log").click()
        rule.waitForText("1 already loaded")
        // 07:40 to 17:05 is 9 h 25 min, about 9.42 hours, shown as 9.4.
        todaysSquare("07:40–17:05 · 9.4 h")
        daysAtWork("Imani", 1)
        buttons("Days at work").tap()
        rule.waitForText("Attendance this month")
        listOf("07:40", "17:05").forEach { t -> until { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test fun checkInsOutsideTheZoneAreApprovedOrRejectedWithANote() {
        // The seeded check-ins 1 and 2 wait for review again (a rerun finds them decided by the first try).
        synchronized(server) {
            listOf(3, 4).forEach { row("approvals", it).putAll(mapOf("status" to JsonPrimitive("pending"), "reason" to JsonPrimitive(""))) }
            listOf(1, 2).forEach { row("field/checkin", it).keys.removeAll(setOf("status", "reject_reason", "decided_by_name")) }
        }
        signIn("grace@acme.example", "super-pass")
        open("People", "Field attendance")
        rule.waitForText("850 m · Acme warehouse")
        fun approves() = rule.onAllNodes(hasText("Approve") and hasClickAction()).fetchSemanticsNodes().size
        // Counts the Approve buttons before the tap, so the reload after it can be seen.
        val pending = approves()
        buttons("Approve", 0).tap()
        until { row("field/checkin", 1).s("status") == "approved" }
        // Only waiting check-ins have buttons: once the list has reloaded, the first Reject is check-in 2's.
        until { approves() == pending - 1 }
        buttons("Reject", 0).tap()
        rule.waitForText("Note to the employee")
        // Reject stays disabled until a note is written.
        buttons("Reject").assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Not at a client site")
        buttons("Reject").tap()
        until { row("field/checkin", 2).s("reject_reason") == "Not at a client site" }
    }
}
