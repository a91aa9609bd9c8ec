/*
 * Instrumented UI tests of the admin and settings screens, run against a test server held by
 * TestApp. The server keeps a log of requests and stores its rows in lists and objects. Each test
 * signs in, walks the menu to a page and acts through the UI. It then checks both what the screen
 * shows and what the server stored. Tests that change a user's own data first create a user with a
 * time-based email, so repeated runs don't collide.
 */
package com.calrobex.bridgehr

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.s
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Reports, users, roles, modules, audit, messages, integrations, profile and the organisation. */
@RunWith(AndroidJUnit4::class)
class AdminTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server

    private fun menu(item: String) {
        // Waiting for Sign out makes sure the signed-in shell is up before the menu is opened.
        rule.waitForText("Sign out")
        rule.onNodeWithContentDescription("Menu").click()
        rule.button(item).click()
    }

    /**
     * Opens Settings, waits for the named page's entry, then presses it.
     */
    private fun settings(page: String) { menu("Settings"); rule.waitForText(page); rule.button(page).click() }


    /** Types [text] into the [n]th text field on screen (counted from the end when negative). */
    private fun input(n: Int, text: String) = rule.onAllNodes(hasSetTextAction()).let { all ->
        all[if (n < 0) all.fetchSemanticsNodes().size + n else n].also { it.performScrollTo(); it.performTextClearance(); it.performTextInput(text) }
    }

    /** The stand-in's row of the user signing in as [email]. */
    private fun storedUser(email: String) = server.lists.getValue("users").first { it["email"].s() == email }

    /** A staff user of Acme made through the API (as its admin), for tests that change what they own. */
    private fun acmeUser(tag: String): String {
        // The nanoTime suffix keeps the email unique across runs, so the create call never meets
        // the taken-email error.
        val email = "$tag.${System.nanoTime()}@acme.example"
        val s = TestApp.session("carol@acme.example", "client-pass")
        // The user is created over the API with the company admin's session, as a supervisor with
        // a known temporary password, before any UI runs.
        runBlocking { Api(s, server.base).post("/v1/users", jo("name" to "Test $tag", "email" to email, "role" to "supervisor", "temp_password" to "start-pass")) }
        // The setup session is cleared before the test signs in through the UI as whichever user
        // it needs.
        s.clear()
        return email
    }

    @Test fun reportRunsForThePeriodItsEmployeeFilterReachesTheRequestAndItDownloadsAsCsv() {
        rule.signIn("ada@savanna.example", "admin-pass")
        rule.waitForText("All companies ▾")
        menu("Reports")
        // Headcount is pressed to open the report choice, so the test waits until it is clickable.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Headcount") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.button("Headcount").click()
        rule.onNodeWithText("Payroll register").click()
        // The From date field is found through its ancestor's content description, because the
        // page has several text fields.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasContentDescription("From"))).run { performTextClearance(); performTextInput("2024-12-01") }
        rule.waitForText("Peter Otieno")
        rule.onNodeWithText("Every employee").click()
        // The employee's name can appear more than once, and the last match is the entry in the
        // opened picker.
        rule.onAllNodesWithText("Mary Akinyi").onLast().click()
        // Both the chosen period and the picked employee id must reach the report request.
        rule.waitUntil(15_000) { server.requests.any { it.startsWith("GET /api/v1/bi/report/payroll?from=2024-12-01") && it.contains("employee=3") } }
        rule.button("Download Excel (CSV)").click()
        rule.waitForText("Saved to")
        // The expected file name joins the report name, the From date and today's date.
        val csv = File(TestApp.context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "payroll-2024-12-01-${today()}.csv")
        // Only the header row is checked, and it fixes the order of the exported columns.
        assertEquals("period,staff_no,name,gross,paye,nssf,shif,ahl,net", csv.readLines().first())
    }

    @Test fun usersAreListedAddedAndATakenEmailShowsTheServersFieldError() {
        rule.signIn("ada@savanna.example", "admin-pass")
        settings("Users")
        rule.waitForText("Olivia Officer")
        rule.button("Add user").click()
        // Field 0 is the name and field 1 the email. The email is one the server already holds, so
        // the first save must fail.
        input(0, "Olivia Again"); input(1, "olivia@savanna.example")
        rule.button("Save").click()
        rule.waitForText("Someone already signs in with that email.")
        val email = "nia.${System.nanoTime()}@savanna.example"
        // Only the email is retyped. The name stays from the failed try, and the same form is
        // saved again.
        input(1, email)
        rule.button("Save").click()
        rule.waitForText(email)
        rule.waitUntil(15_000) { server.lists.getValue("users").any { it["email"].s() == email } }
        // No role was chosen in the form, so payroll_officer is what the user is stored with when
        // the role is left alone.
        assertEquals("payroll_officer", storedUser(email)["role"].s())
    }

    @Test fun aUserIsSwitchedOffAndBackOn() {
        val email = acmeUser("switch")
        rule.signIn("carol@acme.example", "client-pass")
        settings("Users")
        rule.waitForText(email)
        // The newly created user is taken to be the last row, so the last Disable is pressed after
        // it is scrolled into view.
        rule.onAllNodes(hasText("Disable")).onLast().also { it.performScrollTo() }.click()
        rule.waitForText("can no longer sign in.")
        // Values are read back through s(), so the flag is compared as the text "false".
        assertEquals("false", storedUser(email)["active"].s())
        rule.waitForText("Enable")
        rule.onAllNodes(hasText("Enable")).onLast().also { it.performScrollTo() }.click()
        rule.waitForText("can sign in again.")
        assertEquals("true", storedUser(email)["active"].s())
    }

    @Test fun permissionsAreSavedAndUnsavedChangesAskBeforeSwitchingRoles() {
        rule.signIn("ada@savanna.example", "admin-pass")
        settings("Roles")
        rule.waitForText("Roles & permissions")
        rule.onNodeWithText("Provider finance").click()
        // Toggling the first checkbox off and on leaves the grants as they were. The check after
        // saving confirms that DASH.home:list is still among the stored grants.
        val box = rule.onAllNodes(isToggleable())[0]
        box.click(); box.click()
        rule.button("Save permissions").click()
        rule.waitForText("Permissions saved.")
        assertTrue(server.requests.contains("PUT /api/v1/identity/roles/bridge_finance/grants"))
        assertTrue("DASH.home:list" in server.roles.first { it["code"].s() == "bridge_finance" }.strings("grants"))
        // This change is left unsaved, so switching roles must ask first. Cancel keeps the editor
        // open, and Discard closes the prompt.
        rule.onAllNodes(isToggleable())[1].click()
        rule.onNodeWithText("Payroll officer").click()
        rule.waitForText("Discard unsaved changes?")
        rule.onNodeWithText("Cancel").click()
        rule.button("Save permissions").assertExists()
        rule.onNodeWithText("Payroll officer").click()
        rule.onNodeWithText("Discard").click()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Discard unsaved changes?")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun modulesAuditAndMessagesAreShown() {
        val app = rule.signIn("ada@savanna.example", "admin-pass")
        settings("Modules & pages")
        rule.waitForText("Users · PLATFORM.users")
        // Going back returns to the settings list, so the next page's button can be pressed.
        app.back()
        rule.button("Audit trail").click()
        rule.waitForText("clients update")
        // Tapping an entry's JSON change opens a detail dialog with a Close button.
        rule.onNodeWithText("{\"billing_rate\":500}").click()
        rule.waitForText("Close")
        rule.onNodeWithText("Close").click()
        app.back()
        rule.button("Messages sent").click()
        rule.waitForText("Your December 2024 payslip is ready")
    }

    @Test fun integrationsShowTheirStatusAndATestEmailIsSent() {
        rule.signIn("ada@savanna.example", "admin-pass")
        settings("Integrations")
        // Both status lines must appear before the address is typed.
        rule.waitForText("mail.savanna.example:587 · STARTTLS")
        rule.waitForText("sandbox")
        // onNode expects exactly one text field here, the recipient address.
        rule.onNode(hasSetTextAction()).also { it.performScrollTo() }.performTextInput("it@savanna.example")
        rule.button("Send test email").click()
        rule.waitForText("Test email sent to it@savanna.example.")
        // The sent test email shows up as a notification row for that recipient.
        assertTrue(server.lists.getValue("notifications").any { it["recipient"].s() == "it@savanna.example" })
    }

    @Test fun myProfileAndPasswordAreChangedAndAWrongCurrentPasswordIsRefused() {
        val email = acmeUser("profile")
        rule.signIn(email, "start-pass")
        rule.waitForText("Acme Ltd")
        rule.onNodeWithContentDescription("Menu").click()
        // The menu shows the signed-in user's name, which acmeUser set to "Test" plus the tag, as
        // the way into the profile.
        rule.onNodeWithText("Test profile").click()
        rule.waitForText("Change password")
        // Field 0 is the name. The last two fields are the current and new passwords, reached with
        // negative indexes.
        input(0, "Tess Profile")
        rule.button("Save").click()
        rule.waitForText("Profile saved.")
        assertEquals("Tess Profile", storedUser(email)["name"].s())
        input(-2, "not-my-pass"); input(-1, "brand-new-pass")
        rule.button("Change password").click()
        rule.waitForText("That isn't your current password.")
        // The new password is still in the last field, so only the current one is retyped.
        input(-2, "start-pass")
        rule.button("Change password").click()
        rule.waitForText("Password changed.")
        assertEquals("brand-new-pass", storedUser(email)["password"].s())
    }

    @Test fun theOrganisationsProfileIsSaved() {
        rule.signIn("ada@savanna.example", "admin-pass")
        settings("Company profile")
        rule.waitForText("Registered name *")
        // Field 4 is taken to be the website. The check after saving reads the website of the
        // stored org object.
        input(4, "https://savanna.example/hr")
        rule.button("Save").click()
        rule.waitForText("Saved.")
        assertEquals("https://savanna.example/hr", server.objects.getValue("org")["website"].s())
    }
}
