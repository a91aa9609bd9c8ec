/*
 * Exercises the field app as the seeded employee: location-checked check-ins with a selfie, the
 * offline queue, the Leave, Pay and More tabs, and PIN and policy changes. Location and camera are
 * faked through Robolectric shadows and at(), and connectivity through the ConnectivityManager
 * shadow. What the server recorded is read back either through api(), a separate session on its
 * own preferences, or from server.lists under its lock. Tests that change shared server settings
 * (leave days, out-of-zone policy, the PIN) put them back in a finally block, since the server's
 * data outlives a test.
 */
package com.calrobex.bridgehr

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.s
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/** The field app and its sign-out, as the seeded employee, and the rules they rest on (the Acme warehouse is at -1.3197, 36.851, radius 200 m). */
@RunWith(AndroidJUnit4::class)
class FieldAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server
    private val ctx get() = TestApp.context
    /**
     * Granted per test through employee(); tests that pass none run without location or camera.
     */
    private val loc = Manifest.permission.ACCESS_FINE_LOCATION
    private val cam = Manifest.permission.CAMERA

    /** Scheduled sync work waits for the test (WorkManager's test driver), so only the app's own flush sends. */
    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Empties the saved check-in queue, so counts such as pending() start from zero.
        TestApp.store().queue = emptyList()
    }

    private fun employee(vararg perms: String): ActivityScenario<MainActivity> {
        // Grants the permissions on the application shadow before signing in, so they are already
        // held when the app checks them.
        shadowOf(ctx as Application).grantPermissions(*perms)
        return rule.signIn("0712000202", "2468")
    }

    private fun tab(name: String) { rule.waitForText(name); rule.onNodeWithText(name).click() }

    /** A second session of its own (not the app's), for reading what the server holds. */
    private fun api(login: String, secret: String) = Api(Store(ctx, ctx.getSharedPreferences("probe", 0)), server.base)
        .also { runBlocking { it.login(login, secret) } }

    /** Takes a selfie: the camera's answer comes through the activity-result shadow. */
    private fun selfie(app: ActivityScenario<MainActivity>) {
        rule.button("Take a selfie").click()
        // Lets the tap's startActivityForResult reach the activity shadow before it is read below.
        rule.waitForIdle()
        app.onActivity { a ->
            val s = shadowOf(a)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        }
        rule.waitForText("Retake selfie")
    }

    /** Taps whichever of Check in / Check out the card offers (the server's check-ins outlive a test). */
    private fun punch(): String {
        // Looks for any Check out node before tapping. The return value is the status text
        // expected after the tap, e.g. tapping Check out expects "Checked out".
        val out = rule.onAllNodesWithText("Check out").fetchSemanticsNodes().isNotEmpty()
        rule.button(if (out) "Check out" else "Check in").click()
        return if (out) "Checked out" else "Checked in"
    }

    @Test fun checksInAndOutAtTheBranchWithASelfie() {
        val app = employee(loc, cam)
        rule.waitForText("This week")
        // About 25 m from the warehouse point (0.0002° latitude, 0.0001° longitude), inside the
        // 200 m radius.
        at(-1.3199, 36.8511)
        rule.waitForText("At the branch")
        selfie(app)
        val first = punch()
        rule.waitForText("$first at")
        selfie(app)
        val second = punch()
        rule.waitForText("$second at")
        // Whichever state the server started in, two punches in a row must alternate.
        assertNotEquals(first, second)
        // The newest server check-in must match the second punch (in for Checked in, out
        // otherwise), be inside the zone, and carry a JPEG data-URL selfie and a client UUID.
        val last = runBlocking { api("0712000202", "2468").get("/v1/field/checkin").rows().last() }
        assertEquals(if (second == "Checked in") "in" else "out", last.str("kind"))
        assertTrue(last.bool("in_zone") && last.str("selfie").startsWith("data:image/jpeg;base64,") && last.str("client_uuid").isNotEmpty())
    }

    @Test fun anOfflineCheckInIsKeptOnThePhoneAndSentWhenTheNetworkReturns() {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // The shadow reports no active network before sign-in, so the app starts offline.
        cm.setDefaultNetworkActive(false)
        val app = employee(loc, cam)
        rule.waitForText("You are offline")
        at(-1.3199, 36.8511)
        rule.waitForText("At the branch")
        selfie(app)
        punch()
        rule.waitForText("Saved on the phone")
        val store = TestApp.store()
        // The punch is held as one queued item, and its UUID is kept to find it on the server
        // later.
        assertEquals(1, CheckinQueue.pending(store))
        val uuid = store.queue.last().str("client_uuid")
        cm.setDefaultNetworkActive(true)
        val net = ctx.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
        // Each registered network callback is told directly that the network is available, after
        // which the app must report the queue as sent.
        cm.networkCallbacks.forEach { it.onAvailable(net) }
        rule.waitForText("saved check-in(s) sent")
        assertEquals(0, CheckinQueue.pending(store))
        val rows = runBlocking { api("0712000202", "2468").get("/v1/field/checkin").rows() }
        // The delivered row is found by the UUID the phone assigned, and it is marked offline.
        assertTrue(rows.single { it.str("client_uuid") == uuid }.bool("offline"))
    }

    @Test fun theWeekShowsTodaysCheckIn() {
        // At midnight, so that it is the day's first in whatever else this run checked in today.
        runBlocking { api("0712000202", "2468").post("/v1/field/checkin", jo("client_uuid" to UUID.randomUUID().toString(),
            "kind" to "in", "at" to "${LocalDate.now()}T00:00:00+03:00", "lat" to -1.3199, "lng" to 36.8511, "in_zone" to true)) }
        employee()
        // Today's column header, e.g. "Mon 3", in a UK pattern so the check does not depend on the
        // device locale.
        rule.waitForText(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d", Locale.UK)))
        rule.waitForText("00:00 –")
    }

    @Test fun theLeaveTabsBalanceFollowsTheDaysPerYearAndApprovedLeave() {
        val id = addStoredRow("r/employees", "tenant_id" to 1, "first_name" to "Wema", "last_name" to "Njeri", "staff_no" to "AC-W", "site_id" to 2, "status" to "active")
        // Pads the new id to five digits after a fixed prefix, so each added employee gets its own
        // phone.
        val phone = "2547991%05d".format(id)
        addStoredRow("users", "name" to "Wema Njeri", "phone" to phone, "role" to "employee", "tenant_id" to 1, "employee_id" to id, "pin" to "1357", "active" to true)
        // Twelve accrued months, so the balance equals the days per year: 21.0 at first, 24.0
        // after the change.
        addStoredRow("leave/balances", "tenant_id" to 1, "employee_id" to id, "accrued" to (1..12).map { "2024-%02d".format(it) })
        // Changes leave type 1 as the admin; the finally block restores 21 for other tests.
        fun daysPerYear(n: Int) = runBlocking { api("ada@savanna.example", "admin-pass").put("/v1/r/leave-types/1", jo("days_per_year" to n)) }
        rule.signIn(phone, "1357")
        tab("Leave")
        rule.waitForText("21.0")
        try {
            daysPerYear(24)
            // Switching tabs away and back reloads the Leave tab.
            tab("Pay"); tab("Leave")
            rule.waitForText("24.0")
            // A two-day request is made through the employee's own session. The approval the
            // server raised for it is found by entity id and kind, then decided under a third
            // login.
            val req = runBlocking { api(phone, "1357").post("/v1/leave/requests", jo("leave_type_id" to 1, "start_date" to "2025-05-05",
                "end_date" to "2025-05-06", "reason" to "Rest")).o() }
            val approval = synchronized(server) { server.lists.getValue("approvals").last { it.i("entity_id") == req.int("id") && it.s("kind") == "leave" } }
            runBlocking { api("carol@acme.example", "client-pass").post("/v1/approvals/${approval.i("id")}/decide", jo("approve" to true)) }
            tab("Pay"); tab("Leave")
            // 24 days less the two approved days gives 22.0.
            rule.waitForText("22.0")
            rule.waitForText("5 May 2025 – 6 May 2025")
        } finally {
            daysPerYear(21)
        }
    }

    @Test fun requestsLeave() {
        // An earlier try's unpaid leave request goes, with its approval, so that My requests shows this try's alone.
        val earlier = synchronized(server) { server.lists.getValue("leave/requests").filter { it.i("employee_id") == 2 && it.i("leave_type_id") == 4 }.map { it.i("id") } }
        dropStoredRows("approvals") { it.s("kind") == "leave" && it.i("entity_id") in earlier }
        dropStoredRows("leave/requests") { it.i("id") in earlier }
        employee()
        tab("Leave")
        rule.waitForText("My requests")
        rule.button("Leave type").click()
        rule.waitForText("Unpaid leave")
        rule.onNode(hasText("Unpaid leave") and hasClickAction()).click()
        // Set-text fields in screen order: start date, end date, reason.
        val inputs = rule.onAllNodes(hasSetTextAction())
        inputs[0].performTextInput("2025-03-03")
        inputs[1].performTextInput("2025-03-05")
        inputs[2].performTextInput("Clinic")
        rule.button("Send leave request").click()
        rule.waitForText("Sent to your supervisor for approval.")
        rule.waitForText("3 Mar 2025 – 5 Mar 2025")
        rule.onNodeWithText("Unpaid leave").assertExists()
    }

    @Test fun opensAPayslip() {
        employee()
        tab("Pay")
        rule.waitForText("December 2024")
        rule.onNodeWithText("December 2024").click()
        rule.waitForText("Net pay · M-Pesa")
        rule.onNodeWithText("Ksh 29,301.00").assertExists()
        rule.onNodeWithText("Basic salary").assertExists()
        // The employee's payslip leaves out employer contributions.
        assertTrue(rule.onAllNodesWithText("Employer NSSF").fetchSemanticsNodes().isEmpty())
        rule.button("← All payslips").click()
        // The request button shows the payslip list again.
        rule.waitForText("Request an advance or loan")
    }

    @Test fun requestsAStaffLoan() {
        employee()
        tab("Pay")
        rule.button("Request an advance or loan").click()
        // The kind selector is opened by tapping its current value, and Staff loan is chosen. The
        // fields below are amount, instalment and reason.
        rule.button("Salary advance (repaid next payroll)").click()
        rule.button("Staff loan").click()
        val inputs = rule.onAllNodes(hasSetTextAction())
        inputs[0].performTextInput("20000")
        inputs[1].performTextInput("2500")
        inputs[2].performTextInput("Motorbike repair")
        rule.button("Send request").click()
        rule.waitForText("Request sent to payroll for approval.")
        val rows = runBlocking { api("0712000202", "2468").get("/v1/payroll/loan-requests").rows() }
        // Amounts come back as numbers, so they are compared as doubles.
        assertTrue(rows.any { it.str("kind") == "loan" && it.num("amount") == 20000.0 && it.num("installment") == 2500.0 })
    }

    @Test fun theMoreTabShowsTheTaxSummary() {
        employee()
        tab("More")
        rule.waitForText("Taxable 31,680")
        assertEquals(2, rule.onAllNodesWithText("PAYE 3,009").fetchSemanticsNodes().size)
    }

    @Test fun changesThePin() {
        employee()
        tab("More")
        rule.waitForText("Current PIN")
        val inputs = rule.onAllNodes(hasSetTextAction())
        inputs[0].performTextInput("2468")
        inputs[1].performTextInput("1357")
        // The PIN change must leave this device with a different token.
        val before = TestApp.store().token
        rule.button("Change PIN").click()
        try {
            rule.waitForText("PIN changed. Other devices are signed out.")
            assertNotEquals(before, TestApp.store().token)
        } finally {
            // Puts the PIN back through a fresh session that signs in with the new PIN, so later
            // tests can use the old one. runCatching keeps a failure here from hiding the test's
            // own result.
            runCatching { runBlocking { api("0712000202", "1357").changePassword("1357", "2468") } }
        }
    }

    @Test fun signsOutFromTheMoreTab() {
        employee()
        tab("More")
        rule.button("Sign out").click()
        rule.waitForText("Password or PIN")
        // Signing out clears the stored token, not just the screen.
        assertNull(TestApp.store().token)
    }

    @Test fun aFixOutsideTheRadiusIsFlaggedOrRefusedAsTheCompanySays() {
        val app = employee(loc, cam)
        rule.waitForText("This week")
        // About 1.8 km north and 0.8 km west of the warehouse point, far outside 200 m. Under the
        // default flag policy the check-in is allowed but marked.
        at(-1.3032, 36.8442)
        rule.waitForText("Outside the branch zone")
        rule.onNodeWithText("flagged for review", substring = true).assertExists()
        val admin = api("ada@savanna.example", "admin-pass")
        // Switches the company to refuse and drops the selfie requirement, so the button's enabled
        // state depends on location alone.
        runBlocking { admin.put("/v1/r/clients/1", jo("outzone_policy" to "refuse", "selfie_required" to false)) }
        try {
            // The app is restarted so that it loads the changed policy.
            app.close()
            TestApp.launch()
            rule.waitForText("This week")
            // One node matched by either label, whichever the card offers, reused at both
            // positions below.
            val button = rule.onNode((hasText("Check in") or hasText("Check out")) and hasClickAction())
            at(-1.3032, 36.8442)
            rule.waitForText("only allowed inside the branch zone")
            button.assertIsNotEnabled()
            at(-1.3199, 36.8511)
            rule.waitForText("At the branch")
            button.assertIsEnabled()
        } finally {
            // Restores the flag policy and the selfie requirement for other tests.
            runBlocking { admin.put("/v1/r/clients/1", jo("outzone_policy" to "flag", "selfie_required" to true)) }
        }
    }

    @Test fun theQueueReplaysInOrderDropsOnlyRejectedItemsAndLeavesOthersAlone() {
        // Signs in without the UI; the queue is driven by calling CheckinQueue directly.
        val store = TestApp.session("0712000202", "2468")
        // Each item gets a fresh UUID. With loc false it has no lat and lng, and the server
        // rejects it.
        fun item(loc: Boolean = true) = jo("client_uuid" to UUID.randomUUID().toString(), "kind" to "in",
            "at" to OffsetDateTime.now().toString(), "in_zone" to true).let { if (loc) it.copyWith("lat" to -1.3199, "lng" to 36.8511) else it }
        val (a, rejected, c) = listOf(item(), item(loc = false), item())
        listOf(a, rejected, c).forEach { CheckinQueue.add(ctx, store, it) }
        // Tagged with another owner, so no sync below touches it.
        val other = item().copyWith("_owner" to "999")
        store.queue = store.queue + other
        val api = Api(store, server.base)

        // Stops on a rejected session (401) and on a network failure, keeping everything in order.
        val token = store.token
        // Replacing the token's last four characters makes the server refuse the session.
        store.token = token!!.dropLast(4) + "AAAA"
        assertEquals(0, runBlocking { CheckinQueue.sync(store, api) })
        store.token = token
        assertEquals(4, store.queue.size)
        // Nothing listens on loopback port 1, so every send fails at the network.
        assertEquals(0, runBlocking { CheckinQueue.sync(store, Api(store, "http://127.0.0.1:1/api")) })
        assertEquals(listOf(a, rejected, c, other).map { it.str("client_uuid") }, store.queue.map { it.str("client_uuid") })

        // Delivered in order; the rejected one is dropped; another driver's item stays.
        assertEquals(2, runBlocking { CheckinQueue.sync(store, api) })
        assertEquals(listOf(other.str("client_uuid")), store.queue.map { it.str("client_uuid") })
        val ids = runBlocking { api("0712000202", "2468").get("/v1/field/checkin").rows() }.map { it.str("client_uuid") }
        // The first item was stored before the third, and both are present.
        assertTrue(ids.indexOf(a.str("client_uuid")) in 0 until ids.indexOf(c.str("client_uuid")))
        assertTrue(rejected.str("client_uuid") !in ids)
    }

    @Test fun aBlankLeaveFormAndALoanWithoutAnAmountAreRefused() {
        employee()
        tab("Leave")
        rule.waitForText("My requests")
        rule.button("Send leave request").click()
        rule.waitForText("Choose a leave type.")
        tab("Pay")
        rule.button("Request an advance or loan").click()
        rule.button("Send request").click()
        rule.waitForText("Enter the amount you need.")
        rule.onNodeWithText("Salary advance (repaid next payroll)").assertExists()
    }
}
