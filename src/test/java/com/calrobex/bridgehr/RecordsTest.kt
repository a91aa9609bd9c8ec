/*
 * Compose UI tests, run through AndroidJUnit4, that drive catalogue records against TestApp's
 * server: listing and search, viewing with tabs, reference links and a pager, creating, editing,
 * archiving and restoring, and deleting. The ComposeTestRule helpers at the top are shared with
 * other test classes. They find inputs by where they sit on screen, scroll the enclosing vertical
 * page, and retry taps that a redraw can swallow. Each test first seeds or drops rows in the
 * server's store under its lock, so a rerun starts as the first try did. It then asserts on stored
 * rows or on counts of recorded request lines.
 */
package com.calrobex.bridgehr

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.stubs.i
import com.calrobex.bridgehr.stubs.s
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Signs in and opens [section] from the drawer, then its section [tab]. */
fun ComposeTestRule.openSection(login: String, password: String, section: String, tab: String? = null) {
    signIn(login, password)
    // Waiting for "Sign out" makes sure the signed-in shell is up before the drawer's "Menu" is
    // tapped.
    waitForText("Sign out")
    onNodeWithContentDescription("Menu").click()
    button(section).click()
    // Several nodes can show the tab's text, so the first one is taken.
    if (tab != null) { waitForText(tab); onAllNodesWithText(tab).onFirst().click() }
}

/** The text input under the form label [label]. */
fun ComposeTestRule.inputUnder(label: String): SemanticsNodeInteraction {
    waitForText(label)
    // This is the label's bottom edge in root coordinates; a label at y 100 with height 20 gives
    // 120.
    val below = onNodeWithText(label).fetchSemanticsNode().let { it.positionInRoot.y + it.size.height }
    // Inputs above that edge are ignored and the nearest one below wins, so an input at 124 beats
    // one at 300; minBy throws if no input lies below.
    val n = onAllNodes(hasSetTextAction()).fetchSemanticsNodes().filter { it.positionInRoot.y >= below }.minBy { it.positionInRoot.y }
    // Matching by semantics id keeps the interaction bound to that one node even when other inputs
    // share its text.
    return onNode(SemanticsMatcher("input under $label") { it.id == n.id }).also { it.performScrollTo() }
}

/** Waits for [text], then taps the button or link showing it. */
fun ComposeTestRule.tapShown(text: String) { waitForText(text); button(text).click() }

/** Opens the form or page tab [name] (its strip scrolled into view first). */
fun ComposeTestRule.openTab(name: String) {
    // This waits for a container whose child is the clickable tab, which is the strip holding it.
    waitUntil(15_000) { onAllNodes(hasAnyChild(hasText(name) and hasClickAction())).fetchSemanticsNodes().isNotEmpty() }
    // The strip is scrolled into view first, so the tab inside it can be clicked.
    onNode(hasAnyChild(hasText(name) and hasClickAction())).performScrollTo()
    onNode(hasText(name) and hasClickAction()).click()
}

/** Scrolls the page (the vertical scroll around the node) to the node: performScrollTo moves only a table's sideways scroll. */
fun ComposeTestRule.shown(node: SemanticsNodeInteraction): SemanticsNodeInteraction {
    val n = node.fetchSemanticsNode()
    var p = n.parent
    // The walk goes up the parents to the first one with a vertical scroll range; a table's
    // sideways scroll has none, so it is skipped.
    while (p != null && SemanticsProperties.VerticalScrollAxisRange !in p.config) p = p.parent
    val page = p?.id
    // Scrolling by the node's y minus 300 moves it to about 300 px from the top; a node at y 1200
    // scrolls the page by 900. Without a vertical ancestor this step is skipped.
    if (page != null) onNode(SemanticsMatcher("page") { it.id == page }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, n.positionInRoot.y - 300f) }
    // Any error from performScrollTo is swallowed, since the page scroll above may already have
    // done the work.
    runCatching { node.performScrollTo() }
    return node
}

/** Taps the list row showing [text] (scrolled into view) until its record opens (a tap while the list redraws can be lost). */
fun ComposeTestRule.openRow(text: String) {
    waitForText(text)
    // Each of up to three tries waits 5 s for "Close", which shows that the record opened; the
    // last node with the text is the one tapped.
    repeat(3) {
        runCatching { shown(onAllNodesWithText(text).onLast()).click() }
        if (runCatching { waitForText("Close", 5_000) }.isSuccess) return
    }
}

/**
 * This waits up to 10 s until no node shows exactly that text.
 */
fun ComposeTestRule.waitGone(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** A row put straight into the stand-in's store; its id. */
fun addStoredRow(key: String, vararg kv: Pair<String, Any?>): Int = TestApp.server.let { s -> synchronized(s) { s.add(s.lists.getValue(key), mapOf(*kv)).i("id") } }

/** Takes the rows of [key] that [match] out of the stand-in's store: what an earlier try of a test left, so that a rerun starts as the first try did. */
fun dropStoredRows(key: String, match: (Map<String, JsonElement>) -> Boolean) = TestApp.server.let { s -> synchronized(s) { s.lists.getValue(key).removeIf { match(it) } } }

/**
 * The result is null when the store has no row of that id; the read holds the server's lock.
 */
fun storedRow(key: String, id: Int) = TestApp.server.let { s -> synchronized(s) { s.find(key, id) } }

/** The records of any catalogue resource, and the rules they rest on. */
@RunWith(AndroidJUnit4::class)
class RecordsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The app is closed after each test, so the next test signs in to a fresh activity.
     */
    @After fun closeApp() = TestApp.close()
    private val server get() = TestApp.server

    /**
     * All tests but one sign in as the admin.
     */
    private fun open(section: String, tab: String? = null) = rule.openSection("ada@savanna.example", "admin-pass", section, tab)

    /**
     * This counts recorded request lines by prefix, so the count for "r/sites" also takes in paths
     * below it.
     */
    private fun posts(path: String) = server.requests.count { it.startsWith("POST /api/v1/$path") }

    @Test fun listsSearchesAndOffersNew() {
        open("People")
        rule.waitForText("Mary")
        rule.onNodeWithText("Grace").assertExists()
        // The search term is a last name, so Grace's row must go while Mary's stays.
        rule.onNode(hasSetTextAction()).performTextInput("Akinyi")
        rule.waitGone("Grace")
        rule.onNodeWithText("Mary").assertExists()
        rule.button("New employee").assertExists()
    }

    @Test fun viewsARecordWithTabsAndRefLinksAndThePagerStepsThroughTheListsIds() {
        // Rows from an earlier try are dropped first; the pager's count then covers exactly the
        // two rows added here.
        dropStoredRows("r/employees") { it.s("last_name") == "Pagerton" }
        for (n in listOf("Pagerone", "Pagertwo")) addStoredRow("r/employees", "tenant_id" to 1, "first_name" to n, "last_name" to "Pagerton", "site_id" to 1)
        open("People")
        rule.waitForText("Mary")
        rule.onNode(hasSetTextAction()).performTextInput("Pagerton")
        rule.waitGone("Mary")
        rule.openRow("Pagerone")
        // The pager shows the record's place among the filtered list's ids.
        rule.waitForText("1 of 2")
        rule.tapShown("Next ›")
        rule.waitForText("Pagertwo Pagerton")
        rule.onNodeWithText("2 of 2").assertExists()
        rule.tapShown("Job")
        // This is a reference link on the Job tab; following it opens the linked site's record.
        rule.tapShown("Acme head office")
        rule.waitForText("Enterprise Road")
    }

    @Test fun anUntaggedFieldOfATabbedRecordShowsOnItsOverviewPage() {
        val catalogue = server.resources
        val at = catalogue.indexOfFirst { it.s("name") == "clients" }
        val clients = catalogue[at]
        // The new field has no tab tag, so the record shows it on its Overview page.
        val website = JsonObject(mapOf("name" to JsonPrimitive("website"), "label" to JsonPrimitive("Website"), "type" to JsonPrimitive("text")))
        // A JsonObject cannot be changed, so the client entry is rebuilt with the extra field and
        // swapped into the shared catalogue.
        catalogue[at] = JsonObject(clients + ("fields" to JsonArray(clients["fields"] as JsonArray + website)))
        synchronized(server) { storedRow("r/clients", 1)!!["website"] = JsonPrimitive("www.acme-ltd.example") }
        try {
            open("Companies")
            rule.openRow("Acme Ltd")
            rule.tapShown("Overview")
            rule.waitForText("www.acme-ltd.example")
        } finally { catalogue[at] = clients }
    }

    @Test fun createsARecordOnlyOnceItsRequiredFieldsAreFilled() {
        dropStoredRows("r/sites") { it.s("name") == "Thika depot" }
        open("People", "Branches")
        rule.tapShown("New branch")
        // The count is taken once the form is open, so only posts made by this form are counted.
        val before = posts("r/sites")
        rule.inputUnder("Name *").performTextInput("Thika depot")
        rule.waitForText("Fill in the fields marked *")
        // A name alone leaves required fields empty, so nothing is posted.
        assertEquals(before, posts("r/sites"))
        rule.onNodeWithText("Choose a company…").click()
        rule.onNodeWithText("Acme Ltd", substring = true).click()
        rule.inputUnder("Latitude *").performTextInput("-1.03")
        rule.inputUnder("Longitude *").performTextInput("37.07")
        // No save button is tapped; the form saves once every starred field is filled.
        rule.waitForText("Saved")
        assertEquals(before + 1, posts("r/sites"))
        val made = synchronized(server) { server.lists.getValue("r/sites").single { it.s("name") == "Thika depot" } }
        // The tenant comes from the company picked in the form.
        assertEquals(1, made.i("tenant_id"))
    }

    @Test fun anEditSendsOnlyTheChangedFields() {
        synchronized(server) { storedRow("r/client-contacts", 1)!!["title"] = JsonPrimitive("HR manager") }
        open("Companies", "Company contacts")
        rule.openRow("Lucy Njeri")
        rule.tapShown("Edit")
        rule.waitForText("HR manager")
        // The phone is changed on the server after the form has loaded. If the whole form were
        // sent, the old phone would overwrite it.
        synchronized(server) { storedRow("r/client-contacts", 1)!!["phone"] = JsonPrimitive("254799000000") }
        rule.inputUnder("Title").performTextReplacement("HR director")
        rule.waitForText("Saved")
        assertTrue(server.requests.contains("PUT /api/v1/r/client-contacts/1"))
        // The new title is stored and the server-side phone survives, so only the title was sent.
        storedRow("r/client-contacts", 1)!!.let { assertEquals("HR director", it.s("title")); assertEquals("254799000000", it.s("phone")) }
    }

    @Test fun aServerFieldErrorShowsUnderItsInputAndOpensItsTab() {
        dropStoredRows("r/employees") { it.s("first_name") == "Tess" && it.i("tenant_id") == 1 }
        rule.openSection("carol@acme.example", "client-pass", "People")
        rule.tapShown("New employee")
        rule.inputUnder("First name *").performTextInput("Tess")
        rule.inputUnder("Last name *").performTextInput("Tanui")
        rule.inputUnder("National ID *").performTextInput("40111222")
        // This address passes the form but is meant to come back as a server field error.
        rule.inputUnder("Email").performTextInput("tess@nowhere")
        rule.openTab("Job")
        rule.inputUnder("Staff no. *").performTextInput("AC-090")
        rule.inputUnder("Hire date *").performTextInput("2025-01-06")
        rule.openTab("Pay")
        rule.inputUnder("Basic salary *").performTextInput("30000")
        // The test waits for the form's first tab to show again before it measures.
        rule.waitForText("First name *")
        val under = rule.inputUnder("Email").fetchSemanticsNode().let { it.positionInRoot.y + it.size.height }
        // The error must sit within 80 px below the Email input's bottom edge.
        assertTrue(rule.onAllNodesWithText("Enter a valid email address.").fetchSemanticsNodes().any { it.positionInRoot.y in under..under + 80 })
        rule.inputUnder("Email").performTextReplacement("tess@acme.co.ke")
        rule.waitForText("Saved")
        // Exactly one Tess row exists, so the rejected try stored nothing.
        assertEquals(1, synchronized(server) { server.lists.getValue("r/employees").count { it.s("first_name") == "Tess" && it.i("tenant_id") == 1 } })
    }

    @Test fun archivedRecordsLeaveTheActiveListAndReturnOnRestore() {
        dropStoredRows("r/departments") { it.s("name") in setOf("Stores annex", "Stores main") }
        val id = addStoredRow("r/departments", "tenant_id" to 1, "name" to "Stores annex")
        addStoredRow("r/departments", "tenant_id" to 1, "name" to "Stores main")
        open("People", "Departments")
        rule.openRow("Stores annex")
        rule.tapShown("Archive")
        rule.waitForText("will be hidden from lists")
        // The last "Archive" is the confirming button in the dialog, not the record's own.
        rule.onAllNodesWithText("Archive").onLast().click()
        rule.waitUntil(15_000) { storedRow("r/departments", id)!!.s("archived_at").isNotEmpty() }
        rule.tapShown("Close")
        rule.waitForText("Stores main")
        rule.onNodeWithText("Stores annex").assertDoesNotExist()
        // The "Archived" view lists the rows that have archived_at set.
        rule.onNodeWithText("Archived").click()
        rule.openRow("Stores annex")
        rule.tapShown("Restore")
        rule.waitUntil(15_000) { storedRow("r/departments", id)!!.s("archived_at").isEmpty() }
        rule.tapShown("Close")
        rule.waitForText("Stores annex")
    }

    @Test fun deletesARecordMadeByMistakeButNotOneInUse() {
        // The employee row points at this department, so it is in use.
        val used = addStoredRow("r/departments", "tenant_id" to 1, "name" to "Used dept")
        addStoredRow("r/employees", "tenant_id" to 1, "first_name" to "Uma", "last_name" to "Used", "department_id" to used)
        val typo = addStoredRow("r/departments", "tenant_id" to 1, "name" to "Typo dept")
        // Leftovers from earlier tries with the same names but other ids are dropped, and the two
        // rows just added are kept.
        dropStoredRows("r/departments") { it.s("name") in setOf("Used dept", "Typo dept") && it.i("id") !in setOf(used, typo) }
        // An earlier try may have deleted a department of the same id.
        val refused = posts("r/departments/$used/delete")
        open("People", "Departments")
        rule.openRow("Used dept")
        rule.tapShown("Delete")
        rule.onAllNodesWithText("Delete").onLast().click()
        // The refused delete is seen as one more delete post, while the row itself stays.
        rule.waitUntil(15_000) { posts("r/departments/$used/delete") > refused }
        rule.tapShown("Cancel")
        rule.tapShown("Close")
        rule.waitForText("Typo dept")
        assertEquals("Used dept", storedRow("r/departments", used)!!.s("name"))
        rule.openRow("Typo dept")
        rule.tapShown("Delete")
        rule.waitForText("Delete this department?")
        rule.onAllNodesWithText("Delete").onLast().click()
        rule.waitGone("Typo dept")
        // The row is gone from the store once the confirmed delete succeeds.
        assertNull(storedRow("r/departments", typo))
    }

    @Test fun showsAndAddsACompanysContacts() {
        dropStoredRows("r/client-contacts") { it.s("name") == "Wambui Kariuki" }
        open("Companies")
        rule.openRow("Acme Ltd")
        rule.tapShown("Contacts & branches")
        rule.waitForText("Acme head office")
        rule.waitForText("Lucy Njeri")
        // The first "Add" on the tab is the one for contacts.
        rule.onAllNodesWithText("Add").onFirst().click()
        rule.inputUnder("Name *").performTextInput("Wambui Kariuki")
        rule.waitForText("Saved")
        val made = synchronized(server) { server.lists.getValue("r/client-contacts").single { it.s("name") == "Wambui Kariuki" } }
        // The contact takes the company's tenant, 1.
        assertEquals(1, made.i("tenant_id"))
    }
}
