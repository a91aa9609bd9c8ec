/*
 * Drives the employee record screens through the Compose test rule against TestApp.server, seeding
 * or pruning server rows before a test and reading them back afterwards to check what the UI
 * saved. Each test first calls employee() to reach a record. It then edits the record, opens a
 * panel through smart(), or runs the archive dialog. Direct writes to server rows are wrapped in
 * synchronized(server), so they are made under the same lock the server object is guarded by.
 */
package com.calrobex.bridgehr

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.s
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** An employee's record, smart buttons and panels (the attendance panel is tested with the register in PeopleTest), invitation and departure. */
@RunWith(AndroidJUnit4::class)
class EmployeesTest {
    /**
     * createEmptyComposeRule launches no activity, so each test reaches the UI through its own
     * helper calls.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Runs after every test, so no screen carries over into the next one.
     */
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server

    /** Opens the employee whose row shows [first] (found by [search]), as the payroll officer. */
    private fun employee(first: String, search: String = first) {
        rule.openSection("olivia@savanna.example", "officer-pass", "People")
        // Waits for a row that the search below must filter out. Once that row is gone, the list
        // shows only matches for [search], so openRow finds the intended row.
        rule.waitForText("Grace")
        rule.onNode(hasSetTextAction()).performTextInput(search)
        rule.waitGone("Grace")
        rule.openRow(first)
    }

    /** Unfolds the smart buttons and taps the one whose label starts with [label]. */
    private fun smart(label: String) {
        rule.tapShown("More")
        // The label is matched as a substring and may hit other text too, so the last clickable
        // match is taken and scrolled into view before the click.
        rule.onAllNodes(hasText(label, substring = true) and hasClickAction()).onLast().performScrollTo().click()
    }

    /** The closed picker showing "—". */
    private fun pickBlank() = rule.onNode(hasText("—") and hasText("▾")).click()

    @Test fun viewsAndEditsAnEmployee() {
        // Gives employee 3 a known job title under the server's lock, so the edit below replaces a
        // known value.
        synchronized(server) { storedRow("r/employees", 3)!!["job_title"] = JsonPrimitive("Accounts clerk") }
        employee("Mary")
        rule.onNodeWithText("Mary Akinyi").assertExists()
        rule.tapShown("Edit")
        rule.openTab("Job")
        // Replacing the text is enough to save. The wait for "Saved" confirms the write before the
        // stored row is read.
        rule.inputUnder("Job title").performTextReplacement("Senior accounts clerk")
        rule.waitForText("Saved")
        assertEquals("Senior accounts clerk", storedRow("r/employees", 3)!!.s("job_title"))
        // Leaving edit mode and reopening the Job tab checks that the read-only view shows the
        // saved title.
        rule.tapShown("Done")
        rule.tapShown("Job")
        rule.waitForText("Senior accounts clerk")
    }

    @Test fun aSmartButtonOpensItsPanelAndBackReturnsToTheRecord() {
        employee("Peter")
        smart("Allowances")
        // The panel replaces the record and offers a back link naming the employee. The amount
        // confirms that the allowances loaded.
        rule.waitForText("‹ Back to Peter Otieno")
        rule.waitForText("4,000.00")
        rule.tapShown("‹ Back to Peter Otieno")
        // A record form label shows that back returned to the record and not to the list.
        rule.waitForText("First name")
    }

    @Test fun listsThePayslips() {
        employee("Peter")
        smart("Payslip")
        rule.waitForText("Payslips are final once the payroll is locked")
        rule.waitForText("29,301")
    }

    @Test fun showsTheYearsPayeAndOffersTheP9() {
        // The panel is for the current year, so the seeded line's period is built from it too.
        val year = LocalDate.now().year
        val id = addStoredRow("r/employees", "tenant_id" to 1, "first_name" to "Tabitha", "last_name" to "Kiprop", "staff_no" to "AC-091",
            "kra_pin" to "A099999999Z", "status" to "active")
        // One locked payroll line. PAYE 1,234 is tax 3,634 less relief 2,400. NSSF is 480 + 2,520
        // = 3,000 from the employee and the same from the employer, 6,000 in all.
        addStoredRow("payroll/lines", "tenant_id" to 1, "employee_id" to id, "run_id" to 0, "period" to "$year-01", "run_status" to "locked",
            "gross" to 50000, "tax" to 3634, "relief" to 2400, "paye" to 1234, "nssf" to 3000, "nssf_t1" to 480, "nssf_t2" to 2520,
            "er_nssf_t1" to 480, "er_nssf_t2" to 2520, "shif" to 1375, "ahl" to 750, "er_ahl" to 750)
        employee("Tabitha")
        smart("PAYE (KRA)")
        rule.waitForText("PAYE (KRA) · $year")
        rule.waitForText("A099999999Z")
        rule.waitForText("Ksh 1,234")
        rule.waitForText("3,634")
        rule.onNodeWithText("Open the P9").assertExists()
        rule.tapShown("‹ Back to Tabitha Kiprop")
        rule.waitForText("NSSF · ")
        // The NSSF button is tapped directly, without tapping More again, taking the last
        // clickable match as smart() does.
        rule.onAllNodes(hasText("NSSF · ", substring = true) and hasClickAction()).onLast().performScrollTo().click()
        rule.waitForText("NSSF · $year")
        rule.waitForText("2,520")
        rule.waitForText("Ksh 6,000")
    }

    @Test fun showsLeaveBalancesAndRequests() {
        employee("Peter")
        smart("Annual leave")
        rule.waitForText("Sick leave")
        rule.onNodeWithText("Open Leave").assertExists()
        rule.waitForText("Family event")
    }

    @Test fun addsAContractFromTheEmployee() {
        // Keeps only employee 3's fixed-term contracts, so after saving the list is exactly
        // fixed_term then permanent.
        dropStoredRows("r/contracts") { it.i("employee_id") == 3 && it.s("type") != "fixed_term" }
        employee("Mary")
        smart("Contract")
        rule.waitForText("fixed_term")
        rule.tapShown("Add")
        rule.waitForText("Mary Akinyi")
        // The type picker starts blank, and Permanent is chosen from it.
        pickBlank()
        rule.onNodeWithText("Permanent").click()
        rule.onNodeWithText("Choose a company…").click()
        rule.onNodeWithText("Acme Ltd", substring = true).click()
        // Filling the required start date lets the form save by itself; no save button is tapped.
        rule.inputUnder("Start *").performTextInput("2026-01-01")
        rule.waitForText("Saved")
        assertEquals(listOf("fixed_term", "permanent"),
            synchronized(server) { server.lists.getValue("r/contracts").filter { it.i("employee_id") == 3 }.map { it.s("type") } })
    }

    @Test fun invitesAnEmployeeToSignUp() {
        // Removes any user already linked to employee 3, so exactly one exists after the
        // invitation and single() succeeds.
        dropStoredRows("users") { it.i("employee_id") == 3 }
        employee("Mary")
        smart("Create user")
        rule.tapShown("Create user and send invitation")
        rule.waitForText("Sign-up pending")
        val user = synchronized(server) { server.lists.getValue("users").single { it.i("employee_id") == 3 } }
        assertEquals("mary@acme.example", user.s("email"))
    }

    @Test fun archivesAnEmployeeOnlyWithALastWorkingDayAndRestores() {
        // A fresh employee, so archiving does not change seeded records that other tests read.
        val id = addStoredRow("r/employees", "tenant_id" to 1, "first_name" to "Otto", "last_name" to "Mwangi", "staff_no" to "AC-092", "status" to "active")
        employee("Otto")
        rule.tapShown("Archive")
        rule.waitForText("Archive Otto Mwangi")
        pickBlank()
        rule.onNodeWithText("Resignation").click()
        // The field is emptied to check that the dialog refuses to archive without it.
        rule.inputUnder("Last working day *").performTextReplacement("")
        // Archive appears both on the record and in the dialog; the last match is taken.
        rule.onAllNodesWithText("Archive").onLast().click()
        rule.waitForText("Enter their last working day.")
        // The refusal is checked on the server too: the status is still active.
        assertEquals("active", storedRow("r/employees", id)!!.s("status"))
        rule.inputUnder("Last working day *").performTextInput(LocalDate.now().toString())
        rule.onAllNodesWithText("Archive").onLast().click()
        // Polls the stored status for up to 15 seconds until it becomes exited.
        rule.waitUntil(15_000) { storedRow("r/employees", id)!!.s("status") == "exited" }
        assertEquals("Resignation", storedRow("r/employees", id)!!.s("exit_reason"))
        rule.tapShown("Restore")
        rule.waitUntil(15_000) { storedRow("r/employees", id)!!.s("status") == "active" }
    }
}
