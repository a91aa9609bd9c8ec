/*
 * Checks the staff portal shell: the drawer entries a role's grants allow, back navigation, the
 * company picker that scopes reads, global search, and sign-out clearing the stored session and
 * the records cache. Its last two tests run no app. They call resolve and queryOf directly on a
 * small hand-built navigation list, and Ctx.can on a fixed set of grants. The UI tests read the
 * test HR server's request log to prove which query the app actually sent.
 */
package com.calrobex.bridgehr

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.staff.RecordsMeta
import com.calrobex.bridgehr.staff.queryOf
import com.calrobex.bridgehr.staff.resolve
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.NavModule
import com.calrobex.bridgehr.ui.NavPage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The staff portal's navigation, company picker, search and sign-out; the resolver and grants. */
@RunWith(AndroidJUnit4::class)
class StaffShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server

    /** The placeholder of a routed page whose screen is not in the build yet names its path. */
    private fun at(path: String) = rule.waitForText("“$path” is not")

    /**
     * onNode needs exactly one text field on screen, so this fails if the search box opens while
     * another field is present.
     */
    private fun search(text: String) {
        rule.onNodeWithContentDescription("Search").click()
        rule.onNode(hasSetTextAction()).performTextInput(text)
    }

    @Test fun drawerOpensWhatTheGrantsAllowTabsAndBadgeNavigateAndBackReturns() {
        val app = rule.signIn("olivia@savanna.example", "officer-pass")
        rule.waitForText("Payroll, last 6 months")
        rule.onNodeWithContentDescription("Menu").click()
        val shown = { t: String -> rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        // A payroll officer sees these six entries but not Billing or Settings.
        assertTrue(listOf("Dashboard", "Approvals", "People", "Companies", "Payroll", "Reports").all(shown))
        assertFalse(listOf("Billing", "Settings").any(shown))
        rule.onNodeWithText("People").click()
        rule.waitForText("Everyone on a company's payroll.")
        rule.onNodeWithText("Branches").click()
        rule.waitForText("Work places; field staff check in")
        // Each back press pops one page: from Branches to People, then to the dashboard.
        app.back()
        rule.waitForText("Everyone on a company's payroll.")
        app.back()
        rule.waitForText("Payroll, last 6 months")
        val n = runBlocking { Api(TestApp.store(), server.base).get("/v1/approvals?status=pending").rows().size }
        // The pending count is fetched with the signed-in session. When it is above zero the
        // Approvals tab must also show that number as its badge; otherwise the second matcher only
        // repeats the content description, so any Approvals node matches.
        rule.onNode(hasContentDescription("Approvals") and (if (n > 0) hasText("$n") else hasContentDescription("Approvals"))).click()
        rule.waitForText("Everything waiting for a second person")
    }

    @Test fun choosingACompanyScopesWhatTheShellReads() {
        rule.signIn("ada@savanna.example", "admin-pass")
        rule.waitForText("All companies ▾")
        rule.onNodeWithText("All companies ▾").click()
        rule.onNode(hasText("Baobab Foods Ltd") and hasAnyAncestor(isDialog())).click()
        rule.waitForText("Showing Baobab Foods Ltd.")
        rule.onNodeWithText("Baobab Foods Ltd ▾").assertExists()
        // Picking Baobab Foods stores client 2. The search that follows must send client=2 and
        // finds no Akinyi there, while the next test finds her with no company chosen.
        assertEquals(2, TestApp.store().client)
        search("Akinyi")
        rule.waitForText("Nothing matches")
        assertTrue(server.requests.contains("GET /api/v1/r/employees?q=Akinyi&client=2"))
    }

    @Test fun searchFindsAnEmployeeAndACompanyAndOpensThem() {
        rule.signIn("ada@savanna.example", "admin-pass")
        rule.waitForText("All companies ▾")
        search("Akinyi")
        rule.waitForText("Mary Akinyi")
        rule.onNode(hasText("Acme Ltd") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNodeWithText("Mary Akinyi").click()
        rule.waitForText("PEOPLE · EMPLOYEE")
        search("Baobab Foods")
        rule.waitForText("Company")
        rule.onNode(hasText("Baobab Foods Ltd") and hasAnyAncestor(isDialog())).click()
        // Opening a company from search also switches the picker to it.
        rule.waitForText("Contacts & branches")
        rule.onNodeWithText("Baobab Foods Ltd ▾").assertExists()
    }

    @Test fun aCompanyUserSignsOutToSignInWithTheRecordsCacheCleared() {
        rule.signIn("carol@acme.example", "client-pass")
        rule.waitForText("Payroll, last 6 months")
        rule.onNodeWithText("Acme Ltd").assertExists()
        rule.onNodeWithContentDescription("Menu").click()
        rule.onNodeWithText("My company").click()
        rule.waitForText("Set up Acme Ltd")
        // The cache is set to a non-null value first, so a null after sign-out shows that sign-out
        // cleared it.
        RecordsMeta.cache = emptyList()
        rule.button("Sign out").click()
        rule.waitForText("Password or PIN")
        assertNull(RecordsMeta.cache)
        assertNull(TestApp.store().token)
    }

    @Test fun resolverTakesTheLongestPagePathAndLeavesQueryAndAnchorOut() {
        fun page(code: String, path: String) = NavPage(code, code, path, "", "page", "", emptyMap())
        val nav = listOf(
            NavModule("PAYROLL", "Payroll", "wallet", "", "s4", "live", listOf(page("PAYROLL.runs", "/payroll"), page("PAYROLL.stat", "/payroll/statutory"))),
            NavModule("CLIENT", "Companies", "building", "", "s3", "live", listOf(page("CLIENT.setup", "/setup"))),
        )
        // The longest matching page path wins: "/payroll/view/7" goes to PAYROLL.runs with
        // ["view", "7"] left over, while "/payroll/statutory" goes to PAYROLL.stat over the
        // shorter "/payroll".
        resolve(nav, "/payroll/view/7").run { assertEquals("PAYROLL.runs", page?.code); assertEquals(listOf("view", "7"), rest) }
        assertEquals("PAYROLL.stat", resolve(nav, "/payroll/statutory").page?.code)
        // The query and the anchor are left out of matching, so nothing remains, and queryOf reads
        // the query as a map.
        resolve(nav, "/setup?client=2#top").run { assertEquals("CLIENT", mod?.code); assertEquals("CLIENT.setup", page?.code); assertEquals(emptyList<String>(), rest) }
        assertEquals(mapOf("client" to "2"), queryOf("/setup?client=2#top"))
        // An unknown path has no module or page, and all of its segments remain as rest.
        resolve(nav, "/nowhere/5").run { assertNull(mod); assertNull(page); assertEquals(listOf("nowhere", "5"), rest) }
        // "/payrolls" does not match "/payroll", so pages match on whole path segments, not on a
        // string prefix.
        assertNull(resolve(nav, "/payrolls").page)
    }

    @Test fun canNeedsThePageAndTheAction() {
        val ctx = Ctx(Api(TestApp.store(), server.base), Me(JsonObject(emptyMap())), emptyList(), 0, emptyList(), "/", emptyMap(),
            setOf("PEOPLE.employees:list", "PEOPLE.employees:view", "PAYROLL.runs:approve"),
            {}, {}, {}, {}, { _, _ -> }, { _, _, _ -> }, {}, {}, {}, mutableStateOf(false))
        // Grants are "page:action" strings. A page alone is allowed for PEOPLE.employees, which
        // holds list and view. It is refused for PAYROLL.runs, which holds only approve. An action
        // missing from the set is refused, and a bare module code matches nothing.
        assertTrue(ctx.can("PEOPLE.employees"))
        assertTrue(ctx.can("PAYROLL.runs", "approve"))
        assertFalse(ctx.can("PEOPLE.employees", "edit"))
        assertFalse(ctx.can("PAYROLL.runs"))
        assertFalse(ctx.can("PEOPLE"))
    }
}
