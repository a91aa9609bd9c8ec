/*
 * Drives the staff app through a Compose test rule against the shared test HR server, from the
 * admin dashboard to creating a company and each step of its setup wizard. Most tests call
 * wizard(), which creates a company and its admin through the API and signs that admin in, then
 * steps through the form and reads the server's stored lists to check what was saved. Text fields
 * are addressed by their position on screen, so each test depends on the order of fields in its
 * form. The last test runs from adding an employee to that employee checking in.
 */
package com.calrobex.bridgehr

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.s
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The dashboard, a new company, and the setup wizard's steps. */
@RunWith(AndroidJUnit4::class)
class SetupTest {
    /**
     * Each test launches its own app through signIn, and closeApp shuts every launched activity so
     * no screen from one test keeps running into the next.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server

    /** Types [text] into the [n]th text field on screen. */
    private fun input(n: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[n].also { it.performScrollTo(); it.performTextClearance(); it.performTextInput(text) }

    /** A new company with its admin, made through the API as Ada; the admin signs in and lands in its wizard. */
    private fun wizard(tag: String, step: String? = null): Int {
        // The nanoTime part makes each admin email unique, because the server starts once and
        // keeps its users across every test in the JVM.
        val email = "admin.${System.nanoTime()}@$tag.example"
        val s = TestApp.session("ada@savanna.example", "admin-pass")
        val id = runBlocking { Api(s, server.base).post("/v1/setup/clients", jo("name" to "$tag Ltd", "billing_model" to "retainer", "billing_rate" to 1000,
            "admin_name" to "$tag Admin", "admin_email" to email, "admin_password" to "setup-pass")).o().int("id") }
        // Ada's session is cleared so the launched app opens on the sign-in form; with a stored
        // session it would open signed in, and signIn would wait forever for "Password or PIN".
        s.clear()
        rule.signIn(email, "setup-pass")
        rule.waitForText("Set up $tag Ltd")
        // When a step name is given, its button in the wizard is pressed so the test starts on
        // that step instead of the first. The returned id is the new company's, used to look up
        // its stored rows.
        if (step != null) rule.button(step).click()
        return id
    }

    /**
     * getValue fails if the server has no client list, and first throws if no row has this id, so
     * a missing company fails the test here rather than at a later assertion.
     */
    private fun client(id: Int) = server.lists.getValue("r/clients").first { it.i("id") == id }

    @Test fun dashboardShowsTheFiguresAndDrillsDown() {
        rule.signIn("ada@savanna.example", "admin-pass")
        rule.waitForText("Payroll, last 6 months")
        rule.onNodeWithText("Unpaid invoices").assertExists()
        rule.onNodeWithText("Where the pay went").assertExists()
        rule.button("Employees").click()
        // Success means the dashboard's chart title has left the screen, not that a particular
        // employees screen has appeared.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Payroll, last 6 months")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aNewCompanyIsCreatedWithItsAdmin() {
        rule.signIn("ada@savanna.example", "admin-pass")
        rule.waitForText("Add a company")
        rule.button("Add a company").click()
        rule.waitForText("Create company & admin")
        input(0, "Kilima Traders Ltd")
        val email = "admin.${System.nanoTime()}@kilima.example"
        // Fields 1 to 3 and 6 are skipped and keep what the form shows by default. Each index must
        // match the field's position in the form.
        input(4, "Kilima Admin"); input(5, email); input(7, "kilima-pass")
        input(8, "450")
        rule.button("Create company & admin").click()
        rule.waitForText("Kilima Traders Ltd created.")
        rule.onNodeWithText("Set up Kilima Traders Ltd now").assertExists()
        val c = server.lists.getValue("r/clients").last()
        assertEquals("Kilima Traders Ltd", c["name"].s())
        // The admin is tied to the new company because the user found by email has that company's
        // id as its tenant_id.
        assertEquals(c.i("id"), server.lists.getValue("users").first { it["email"].s() == email }.i("tenant_id"))
    }

    @Test fun anUnfinishedCompanyLandsInTheWizardAndSetUpLaterGoesToTheDashboard() {
        wizard("Later")
        rule.onNodeWithText("Company details").assertExists()
        rule.onNodeWithText("Employees").assertExists()
        rule.button("Set up later").click()
        rule.waitForText("Payroll, last 6 months")
        // Waiting for idle lets the wizard finish leaving before its title is checked for absence;
        // otherwise the check could pass or fail on a half-drawn screen.
        rule.waitForIdle()
        rule.onNodeWithText("Set up Later Ltd").assertDoesNotExist()
    }

    @Test fun companyDetailsMoveOnOnlyAfterTheSaveSucceeds() {
        val id = wizard("Details")
        rule.waitForText("KRA PIN *")
        rule.button("Save and continue").click()
        // The save is refused while KRA PIN is blank, and the wizard stays on this step because
        // the next step's "Work starts" field is not shown.
        rule.waitForText("KRA PIN is required.")
        rule.onNodeWithText("Work starts").assertDoesNotExist()
        input(1, "P051234999Z")
        rule.button("Save and continue").click()
        rule.waitForText("Work starts")
        assertEquals("P051234999Z", client(id)["kra_pin"].s())
    }

    @Test fun theWorkScheduleIsSaved() {
        val id = wizard("Schedule", "Work schedule")
        rule.waitForText("Work starts")
        input(0, "07:30"); input(1, "16:30")
        rule.button("Save and continue").click()
        rule.waitForText("Add a branch")
        // "Add a branch" is the next step's heading, so its appearance proves the save finished
        // before the stored work_start is read.
        assertEquals("07:30", client(id)["work_start"].s())
    }

    @Test fun aBranchIsAddedFromPastedCoordinates() {
        val id = wizard("Branch", "Branches")
        rule.waitForText("Add a branch")
        input(0, "Kisumu depot")
        // Latitude and longitude are pasted together into one field as "lat, lng", and the stored
        // row keeps the latitude as "-0.091702".
        input(2, "-0.091702, 34.767956")
        rule.button("Add branch").click()
        rule.waitForText("Kisumu depot added.")
        val site = server.lists.getValue("r/sites").last()
        // All three values are compared as text, so the tenant id is turned into a string as well.
        assertEquals(listOf("Kisumu depot", "-0.091702", "$id"), listOf(site["name"].s(), site["lat"].s(), site["tenant_id"].s()))
    }

    @Test fun aDepartmentIsAdded() {
        wizard("Dept", "Departments")
        rule.waitForText("None yet.")
        input(0, "Packing")
        rule.button("Add").click()
        // The confirmation only appears after the add, and then the stored department list must
        // hold the name.
        rule.waitForText("Packing added.")
        assertTrue(server.lists.getValue("r/departments").any { it["name"].s() == "Packing" })
    }

    @Test fun aPayElementIsAdded() {
        wizard("Pay", "Allowances and deductions")
        rule.waitForText("Short code")
        input(0, "Lunch allowance"); input(1, "lunch-2")
        // The short code shown is the typed "lunch-2" in capitals with the hyphen dropped.
        rule.onNodeWithText("LUNCH2").assertExists()
        rule.button("Add").click()
        rule.waitForText("Lunch allowance · LUNCH2")
    }

    @Test fun ratesAndASamplePayslipAreShown() {
        wizard("Rates", "Statutory rates")
        rule.waitForText("Personal relief")
        rule.waitForText("Take-home pay")
        rule.button("100,000").click()
        // At least two sample requests must reach the server: one behind the first payslip and one
        // after the 100,000 choice. The sample must be recomputed before "Ksh 100,000" is looked
        // for.
        rule.waitUntil(10_000) { server.requests.count { it == "POST /api/v1/setup/sample" } >= 2 }
        rule.waitForText("Ksh 100,000")
    }

    @Test fun aTeamMemberIsAdded() {
        val id = wizard("Team", "Your team")
        rule.waitForText("Temporary password")
        val email = "sup.${System.nanoTime()}@team.example"
        input(0, "Sam Supervisor"); input(1, email); input(3, "team-pass-1")
        rule.button("Add").click()
        rule.waitForText("Sam Supervisor added.")
        // The new team member belongs to this company: the stored user's tenant_id equals the
        // client id that wizard() returned.
        assertEquals(id, server.lists.getValue("users").first { it["email"].s() == email }.i("tenant_id"))
    }

    @Test fun anEmployeeIsAddedAndSignsInToTheFieldAppWithTheLast4DigitsOfTheirId() {
        // Fine location is granted before launch, because the check-in at the end relies on the
        // GPS fix passed to at().
        shadowOf(TestApp.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val id = wizard("Staff")
        // A branch to check in at, where the Acme warehouse is.
        addStoredRow("r/sites", "tenant_id" to id, "name" to "Staff depot", "lat" to -1.3197, "lng" to 36.851, "radius_m" to 200)
        rule.button("Employees").click()
        rule.waitForText("0 employees so far.")
        // The phone number carries the company id padded to six digits, so each run gets its own;
        // for id 7 it is "0723000007".
        val phone = "0723%06d".format(id)
        listOf("ST-001", "Cook", "Amina", "Hassan", "29876543", phone, "30000", "2025-01-06").forEachIndexed { i, t -> input(i, t) }
        // The branch picker is found as the node showing both "—" (nothing chosen) and "▾".
        rule.onNode(hasText("—") and hasText("▾")).click()
        rule.button("Staff depot").click()
        rule.button("Add employee").click()
        rule.waitForText("Amina added. Their app PIN is the last 4 digits of their ID.")
        rule.waitForText("1 employee so far.")
        assertTrue(server.lists.getValue("r/employees").any { it.i("tenant_id") == id && it["national_id"].s() == "29876543" })
        // Their page shows their field login.
        rule.button("Set up later").click()
        rule.waitForText("Sign out")
        rule.onNodeWithContentDescription("Menu").click()
        rule.button("People").click()
        rule.openRow("Amina")
        rule.tapShown("More")
        rule.waitForText("Field app only")
        // They sign in to the field app with their phone and PIN (a wrong PIN is refused) and check in at the branch.
        rule.button("Sign out").click()
        rule.waitForText("Password or PIN")
        // The field PIN is the last four digits of the national ID "29876543", so "1234" must be
        // refused and "6543" let in.
        input(0, phone); input(1, "1234")
        rule.button("Sign in").click()
        rule.waitForText("Wrong phone number or PIN.")
        input(1, "6543")
        rule.button("Sign in").click()
        rule.waitForText("This week")
        // This fix is about 25 m from the stored branch point, inside its 200 m radius, which is
        // what lets "At the branch" appear.
        at(-1.3199, 36.8511)
        rule.waitForText("At the branch")
        rule.button("Check in").click()
        rule.waitForText("Checked in at")
        // The check-in list is read while the server's lock is held, and its last row must carry
        // this company's id.
        assertEquals(id, synchronized(server) { server.lists.getValue("field/checkin").last().i("tenant_id") })
    }
}
