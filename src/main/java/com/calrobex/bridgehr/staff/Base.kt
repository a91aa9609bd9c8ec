/*
 * Builds admin screens in Compose: a role-permission editor, a profile form, a module catalogue
 * and an editor for maker-checker approval rules. Each screen loads JSON through rememberData and
 * reads fields with the str, strings, arr and bool helpers. In the role editor, the chosen role's
 * grants are a set of "pageCode:action" keys. Matrix draws that set and passes clicks back through
 * callbacks, while Roles replaces the set with changed copies and writes it back with a PUT. The
 * rule editor holds the row being edited as a JsonObject, and each input replaces it with a
 * changed copy until it is saved.
 */
package com.calrobex.bridgehr.staff

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Confirm
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Grid
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.boxed
import com.calrobex.bridgehr.ui.mono
import com.calrobex.bridgehr.ui.rememberData
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Small one-line monospace pill on the accent-soft background, used for the current role, page
 * flags and page codes.
 */
@Composable internal fun Chip(s: String) {
    Text(s, color = Qf.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = mono, lineHeight = 15.sp, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Qf.accentSoft).padding(horizontal = 6.dp, vertical = 1.dp))
}

/**
 * Draws a 1dp line along the top edge, behind the content, so stacked rows in the matrix get
 * dividers without extra layout.
 */
private fun Modifier.topRule() = this.drawBehind {
    drawLine(Qf.line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
}

/**
 * Fixed column order for known actions. Its index drives the sort of the matrix columns in Roles.
 */
private val ACT_ORDER = listOf("list", "view", "create", "edit", "archive", "delete")

/**
 * Gives fixed captions for the six standard actions. Any other action falls back to label().
 */
private fun actLabel(a: String) = mapOf(
    "list" to "List", "view" to "View", "create" to "Create", "edit" to "Edit",
    "archive" to "Archive", "delete" to "Delete")[a] ?: label(a)

/**
 * Reads the role's grant keys from the "grants" object. A LinkedHashSet keeps the server's order,
 * and a missing object or role gives an empty set.
 */
internal fun grantsOf(data: JsonObject, role: String): Set<String> =
    LinkedHashSet(data.obj("grants")?.strings(role) ?: emptyList())

@Composable fun Roles() {
    val ctx = LocalApp.current
    val state = rememberData("/v1/identity/roles")
    // Code of the role shown in the matrix. It stays empty until the effect below picks the first
    // role.
    var role by remember { mutableStateOf("") }
    // Working copy of the grant keys, for example "PAYROLL.run:edit". Each change assigns a new
    // set so Compose sees the change.
    var sel by remember { mutableStateOf<Set<String>>(emptySet()) }
    // True once the working set differs from what was loaded. It enables Save and guards role
    // switching.
    var dirty by remember { mutableStateOf(false) }
    // Role code the user asked to switch to while changes were unsaved. A non-null value shows the
    // discard dialog.
    var ask by remember { mutableStateOf<String?>(null) }

    val data = state.data as? JsonObject
    // Runs again when the data reloads or the role changes. This is how a save, which reloads, or
    // a role switch replaces the working set with server grants and clears dirty.
    LaunchedEffect(data, role) {
        if (data == null) return@LaunchedEffect
        // Setting role here restarts the effect with the new key. The grants are then loaded on
        // that second pass, not this one.
        if (role.isEmpty()) { data.arr("roles").firstOrNull()?.str("code")?.let { role = it }; return@LaunchedEffect }
        sel = grantsOf(data, role)
        dirty = false
    }
    data ?: run { Loading(); return }

    val roles = data.arr("roles")
    val pages = data.arr("pages")
    val canEdit = data.bool("can_edit")
    // Groups pages by module name, keeping first-seen order. The result is remembered per data
    // object, so it is rebuilt only on reload.
    val modules = remember(data) { pages.groupBy { it.str("module_name") }.map { (k, v) -> k to v.toList() } }
    // unknown actions sort after the standard ones
    val acts = pages.flatMap { it.strings("actions") }.distinct().sortedBy { ACT_ORDER.indexOf(it).let { i -> if (i < 0) 99 else i + 1 } }

    // Flips one grant key. Set.remove returns false when the key was absent, so the same call both
    // removes and adds.
    fun toggle(k: String) {
        if (!canEdit) return
        val n = LinkedHashSet(sel); if (!n.remove(k)) n.add(k)
        sel = n; dirty = true
    }
    // Adds or removes every action key of one page together. This backs the All/None link.
    fun togglePage(obj: JsonObject, set: Boolean) {
        if (!canEdit) return
        val n = LinkedHashSet(sel)
        for (a in obj.strings("actions")) {
            val k = obj.str("code") + ":" + a
            if (set) n.add(k) else n.remove(k)
        }
        sel = n; dirty = true
    }
    // A successful PUT sends the whole set as the role's full grant list. It then clears dirty and
    // reloads, and the effect above refills sel from the server.
    suspend fun save() {
        // CancellationException is rethrown before the general catch, so leaving the screen
        // cancels the coroutine instead of showing an error toast.
        try { ctx.api.put("/v1/identity/roles/$role/grants", jo("grants" to sel.toList())); ctx.toast("Permissions saved. They apply on each user's next click."); dirty = false; state.reload() }
        catch (e: CancellationException) { throw e } catch (e: Exception) { ctx.toast(errorText(e), "danger") }
    }
    Page("Roles & permissions", eyebrow = "IDENTITY",
        subtitle = "Each page grants actions: list and view, create, edit, archive, delete, plus page actions such as lock payroll or release payout. A role sees only the apps and pages it holds a grant on.",
        actions = if (canEdit) {
            {
                Btn("Save permissions", "primary", disabled = !dirty) { save() }
            }
        } else null) {
        // The current role shows as a plain chip. Every other role is a link.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (r in roles) {
                val code = r.str("code")
                // switching away from unsaved changes asks first
                if (code == role) Chip(r.str("name")) else LinkBtn(r.str("name")) { if (dirty) ask = code else role = code }
            }
        }
        Matrix(modules, acts, sel, canEdit, ::toggle, ::togglePage)
    }
    // Cancel only clears ask. Discard sets the new role, and the effect then loads its grants and
    // clears dirty.
    ask?.let { next -> Confirm("Unsaved changes", "Discard unsaved changes?", "Discard", "danger", { ask = null }) { ask = null; role = next } }
}

/**
 * Stateless grid: it reads sel and reports clicks through onToggle and onTogglePage, leaving every
 * change to the caller.
 */
@Composable internal fun Matrix(
    modules: List<Pair<String, List<JsonObject>>>, acts: List<String>, sel: Set<String>,
    canEdit: Boolean, onToggle: (String) -> Unit, onTogglePage: (JsonObject, Boolean) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().boxed()) {
        val actW = 78.dp; val allW = 60.dp
        // The page column takes the width left after the fixed action and All columns, but never
        // less than 230dp. With 6 actions on an 800dp box: 800 − 468 − 60 = 272dp. With 8 actions
        // on 600dp, the column stays 230dp, the total is 914dp, and the grid scrolls sideways.
        val pageW = maxOf(230.dp, maxWidth - acts.size * actW - allW)
        val total = acts.size * actW + pageW + allW
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            Row(Modifier.width(total).background(Qf.surface2), verticalAlignment = Alignment.CenterVertically) {
                HeadCell("Page", pageW, Alignment.CenterStart, 10.dp)
                acts.forEach { HeadCell(actLabel(it), actW, Alignment.Center, 4.dp) }
                Spacer(Modifier.width(allW))
            }
            // Each module gets a full-width heading band, followed by one row per page.
            for ((module, list) in modules) {
                Box(Modifier.width(total).topRule().background(Qf.surface2).padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text(module.uppercase(), color = Qf.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
                }
                for (obj in list) {
                    val code = obj.str("code"); val acs = obj.strings("actions")
                    // A page with no actions counts as full, because all() on an empty list is
                    // true.
                    val full = acs.all { sel.contains("$code:$it") }
                    Row(Modifier.width(total).topRule(), verticalAlignment = Alignment.CenterVertically) {
                        FlowRow(Modifier.width(pageW).padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(obj.str("name"), color = Qf.ink, fontWeight = FontWeight.Medium)
                            if (obj.bool("essential")) Chip("essential"); if (obj.bool("owner")) Chip("platform")
                            Text(code, color = Qf.inkFaint, fontSize = 11.sp, fontFamily = mono)
                        }
                        for (act in acts) {
                            Box(Modifier.width(actW), contentAlignment = Alignment.Center) {
                                // A checkbox appears only for actions this page offers. Other
                                // columns show a dot.
                                if (acs.contains(act)) {
                                    val key = "$code:$act"; val on = sel.contains(key)
                                    Checkbox(on, { onToggle(key) }, enabled = canEdit, colors = CheckboxDefaults.colors(checkedColor = Qf.accent))
                                } else Text("·", color = Qf.inkFaint)
                            }
                        }
                        Box(Modifier.width(allW).padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
                            // The link offers None when every action is granted and All otherwise,
                            // passing the opposite state to onTogglePage.
                            if (canEdit) LinkBtn(if (full) "None" else "All") { onTogglePage(obj, !full) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Header cell of fixed width and padding, used so header columns line up with the body cells.
 */
@Composable private fun HeadCell(s: String, w: androidx.compose.ui.unit.Dp, a: Alignment, pad: androidx.compose.ui.unit.Dp) {
    Box(Modifier.width(w).padding(horizontal = pad, vertical = 8.dp), contentAlignment = a) {
        Text(s.uppercase(), color = Qf.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp, maxLines = 1)
    }
}

/**
 * Profile form seeded from the signed-in user's name and phone. The password fields start empty.
 */
@Composable fun Profile() {
    val app = LocalApp.current; val me = app.me
    var name by remember { mutableStateOf(me.name) }
    var phone by remember { mutableStateOf(me.phone) }
    var currentPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    // Field errors keyed by field name. Typing into a field removes only that field's entry and
    // its invalid styling.
    var errs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    Page("My profile", eyebrow = "IDENTITY") {
        Grid(2, min = 320.dp, stretch = false) {
            Field("Full name", null, null, errs["name"]) { Input(name, { name = it; errs = errs - "name" }, invalid = "name" in errs) }
            Field("Phone", null, null, errs["phone"]) { Input(phone, { phone = it; errs = errs - "phone" }, invalid = "phone" in errs) }
            Field("Current password", "current", null, errs["current"]) { Input(currentPw, { currentPw = it; errs = errs - "current" }, secure = true, invalid = "current" in errs) }
            Field("New password", "new", null, errs["new"]) { Input(newPw, { newPw = it; errs = errs - "new" }, secure = true, invalid = "new" in errs) }
        }
    }
}

// falls back to the ink colour when the CSS colour can't be parsed
internal fun cssColor(s: String): Color =
    runCatching { Color(AndroidColor.parseColor(s.trim())) }.getOrDefault(Qf.ink)

/**
 * Read-only catalogue: one card per module, listing its pages as "name · code" chips and marking
 * it sensitive or standard.
 */
@Composable fun Modules() {
    val d = rememberData("/v1/platform/modules")
    Page("Modules & pages", eyebrow = "PLATFORM",
        subtitle = "The catalogue that builds the sidebar, the section tabs, the Settings hub and the permission matrix. It's synced from the code on every start; access is granted per page in Roles & permissions.") {
        // Rows still loading, or missing, give an empty list, so nothing is drawn instead of a
        // loading state.
        for (m in (d.rows ?: emptyList())) {
            Card {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(m.str("module_name"), color = Qf.ink, fontWeight = FontWeight.SemiBold)
                        m.arr("pages").forEach { pp -> Chip("${pp.str("name")} · ${pp.str("code")}") }
                    }
                    Text(if (m.bool("sensitive")) "sensitive" else "standard", color = Qf.inkSoft, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Lists approval rules in a table and edits one rule at a time in a modal. The Edit link is shown
 * only with edit rights on PLATFORM.rules.
 */
@Composable fun ApprovalRules() {
    val app = LocalApp.current
    val d = rememberData("/v1/approval-rules")
    var edit by remember { mutableStateOf<JsonObject?>(null) }
    val editable = app.can("PLATFORM.rules", "edit")
    Page("Maker-checker rules", eyebrow = "PLATFORM · WFL",
        subtitle = "For each kind of request: which roles may check it, and whether it needs one or two different checkers. The person who made a request can never check it. Changes apply straight away, including to requests already waiting.") {
        Table(d.rows, listOf(
            Col("label", "Request") { Text(it.str("label"), color = Qf.ink) },
            Col("maker", "Maker") { Text(it.str("maker")) },
            Col("checker_roles", "Checkers") { Text(it.strings("checker_roles").joinToString(", ") { r -> label(r) }) },
            Col("levels", "Sign-off") { Text(if (it.str("levels") == "2") "Two checkers" else "One checker") },
            Col("allow_self", "Maker may check") { Text(if (it.bool("allow_self")) "Yes" else "No") },
            Col("pending", "Waiting", true),
            Col("act", "", true) { o -> if (editable) LinkBtn("Edit") { edit = o } }))
    }
    // The modal exists only while edit is non-null. Its remembered text is dropped on close, so
    // each opening starts from that row's roles.
    edit?.let { e ->
        val roles = e.strings("checker_roles")
        // The typed text is kept as typed, so a trailing comma stays while the next role is typed.
        var rolesText by remember { mutableStateOf(roles.joinToString(", ")) }
        Modal(e.str("label"), onDismiss = { edit = null }, actions = {
            Btn("Cancel") { edit = null }
            Btn("Save rule", "primary") { if (app.act("Rule saved.", ApprovalRulesSaveRequest(app, e))) { edit = null; d.reload() } }
        }) {
            Field("Roles that may check", null, null, null) {
                // Each keystroke rebuilds checker_roles by splitting on commas, trimming and
                // dropping blanks. For example, "hr, finance," gives ["hr", "finance"].
                Input(rolesText, { v ->
                    rolesText = v
                    // Map plus replaces the key in a new map. Assigning it to edit recomposes the
                    // modal with e bound to the updated row.
                    edit = JsonObject(e + ("checker_roles" to JsonArray(v.split(",").map { s -> s.trim() }.filter { s -> s.isNotEmpty() }.map { s -> JsonPrimitive(s) })))
                })
            }
            FormGrid {
                // The Select works with the strings "1" and "2", but the stored levels value is
                // written back as a number.
                Field("Sign-off") { Select(e.str("levels"), listOf("1" to "One checker", "2" to "Two checkers")) { v -> edit = JsonObject(e + ("levels" to JsonPrimitive(v.toInt()))) } }
                // Maps the "1"/"0" choice back to a JSON boolean.
                Field("Maker may check") { Select(if (e.bool("allow_self")) "1" else "0", listOf("0" to "No", "1" to "Yes")) { v -> edit = JsonObject(e + ("allow_self" to JsonPrimitive(v == "1"))) } }
            }
            // Appears as soon as allow_self is set in the edited copy, before it is saved.
            if (e.bool("allow_self")) Banner("Allowing self-checking switches off maker-checker for this request type.", "danger")
        }
    }
}
