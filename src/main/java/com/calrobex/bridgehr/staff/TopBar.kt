/*
 * Draws the chrome around staff screens: the top bar, the tabs of the current sidebar entry, and
 * the Settings crumb. Everything reads the Ctx from LocalApp and moves with app.go. The bar keeps
 * only two flags, one for the company picker dialog and one for the search dialog, and each dialog
 * clears its flag through onClose. Search waits for a pause in typing, fetches employees for the
 * chosen company, and matches companies locally against the user's client list.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.ui.CloseX
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.ModIcon
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.NavPage
import com.calrobex.bridgehr.ui.Option
import com.calrobex.bridgehr.ui.PickerDialogContent
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.Tabs
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.pad
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/** The bar over every staff screen: menu (narrow screens), company picker, search, approvals badge, sign out. */
@Composable
internal fun TopBar(pending: Int, wide: Boolean, onMenu: () -> Unit) {
    val app = LocalApp.current
    // Each flag shows one dialog below the bar, and that dialog resets it through onClose.
    var picking by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    Column(Modifier.background(Qf.surface)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The menu button appears only on narrow screens, where the sidebar is a drawer that
            // onMenu opens.
            if (!wide) IconButton(onMenu, Modifier.semantics { contentDescription = "Menu" }) { ModIcon("menu", 22.dp, Qf.ink) }
            Box(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                // Provider staff choose the company the lists read; a company's own users are bound to theirs.
                if (app.me.isBridge) Text((app.clients.firstOrNull { it.id == app.client }?.label ?: "All companies") + " ▾",
                    Modifier.clickable { picking = true }.padding(vertical = 8.dp), Qf.ink, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                else Text(app.me.clientName, color = Qf.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton({ searching = true }, Modifier.semantics { contentDescription = "Search" }) { ModIcon("search", 22.dp, Qf.ink) }
            // The bell is shown only to users who may list approvals, the same check that gates
            // the count in the portal.
            if (app.can("PLATFORM.approvals", "list")) IconButton({ app.go("/approvals") }, Modifier.semantics { contentDescription = "Approvals" }) {
                // No badge is drawn at zero. The count comes in as a parameter, so the bar never
                // fetches it itself.
                BadgedBox({ if (pending > 0) Badge { Text("$pending") } }) { ModIcon("bell", 22.dp, Qf.ink) }
            }
            LinkBtn("Sign out", 13.sp, Modifier.padding(horizontal = 8.dp)) { app.logout() }
        }
        HorizontalDivider(color = Qf.line)
    }
    if (picking) CompanyPicker { picking = false }
    if (searching) Search { searching = false }
}

/** The pages of the current sidebar entry, as tabs. */
@Composable
internal fun SectionTabs(tabs: List<NavPage>, selected: String?) {
    val app = LocalApp.current
    // A picked tab is mapped back to its page by code, and the app goes to that page's path.
    Box(Modifier.background(Qf.surface)) { Tabs(tabs.map { it.code to it.label }, selected.orEmpty(), { c -> app.go(tabs.first { it.code == c }.path) }) }
}

/** "Settings › page", back to the hub. */
@Composable
internal fun SettingsCrumb(page: NavPage) {
    val app = LocalApp.current
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Goes to the hub with go, so back returns to the settings page.
        LinkBtn("Settings", 13.sp) { app.go("/settings") }
        Small("›  ${page.label}")
    }
}

/** Chooses the company the staff lists read (`cq`); "All companies" is id 0. */
@Composable
private fun CompanyPicker(onClose: () -> Unit) {
    val app = LocalApp.current
    val q = remember { mutableStateOf("") }
    // Id 0 is put first as "All companies", so that selection appears in the list like any
    // company.
    val all = listOf(Option(0, "All companies")) + app.clients
    // Matching ignores case and checks the label or the sub line against the trimmed text; an
    // empty query shows every option.
    val t = q.value.trim()
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.padding(16.dp).fillMaxWidth(), RoundedCornerShape(12.dp), Qf.surface) {
            // A pick sets the company, closes the dialog and toasts the label looked up in the
            // same list, so id 0 reads "All companies".
            PickerDialogContent(all, all.filter { t.isEmpty() || it.label.contains(t, true) || it.sub.contains(t, true) }, app.client,
                { id -> app.setClient(id); onClose(); app.toast("Showing " + all.first { it.id == id }.label + ".") }, true, "Choose a company", onClose, q)
        }
    }
}

/** Global search: employees (of the chosen company) and, for provider staff, companies. */
@Composable
private fun Search(onClose: () -> Unit) {
    val app = LocalApp.current
    var q by remember { mutableStateOf("") }
    // Results are paired with the text they were fetched for, so the no-match line can tell
    // settled results from pending ones.
    var found by remember { mutableStateOf("" to emptyList<JsonObject>()) }
    var error by remember { mutableStateOf("") }
    val t = q.trim()
    // Each change of the trimmed text restarts the effect, so the 300 ms delay holds the request
    // until typing pauses.
    LaunchedEffect(t) {
        delay(300)
        error = ""
        // Under two characters, or without the right to list employees, there are no employee
        // results and no request. A failure shows its text and empties the list.
        found = t to if (t.length < 2 || !app.can("PEOPLE.employees", "list")) emptyList() else
            runCatching { app.api.get(cq("/v1/r/employees?q=" + URLEncoder.encode(t, "UTF-8"), app.client)).rows() }
                .getOrElse { error = errorText(it); emptyList() }
    }
    val emps = found.second
    // Companies are matched in memory, only for provider staff, and by label alone, unlike the
    // picker, which also checks the sub line.
    val cos = if (t.length < 2 || !app.me.isBridge) emptyList() else app.clients.filter { it.label.contains(t, true) }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.padding(16.dp).fillMaxWidth(), RoundedCornerShape(12.dp), Qf.surface) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Search", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    CloseX(onClose)
                }
                Input(q, { q = it }, placeholder = "Employee or company…", autoFocus = true)
                if (error.isNotEmpty()) Muted(error)
                else if (found.first == t && t.length >= 2 && emps.isEmpty() && cos.isEmpty()) Muted("Nothing matches “$t”.")
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Keys are prefixed "e" and "c", so an employee and a company with the same id
                    // do not clash in one LazyColumn.
                    items(emps.size, key = { "e" + emps[it].int("id") }) {
                        EmployeeResult(emps, app, onClose)(this, it)
                    }
                    items(cos.size, key = { "c" + cos[it].id }) {
                        CompanyResult(cos, onClose, app)(this, it)
                    }
                }
            }
        }
    }
}

/** One search result: title, sub line, and what it is. */
@Composable
fun ResultRow(title: String, sub: String, meta: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).pad(6, 10), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Qf.ink, fontWeight = FontWeight.SemiBold)
            // An empty sub line is left out, so the title stands alone.
            if (sub.isNotEmpty()) Small(sub)
        }
        // The meta label sits at the right end in a fainter colour.
        Small(meta, Qf.inkFaint)
    }
}
