/*
 * Runs the staff portal. A loader waits for the signed-in user. The portal then keeps the back
 * stack of routes, the chosen company, the toast and the pending count, and builds the Ctx that
 * every screen reads through LocalApp. On each recomposition it derives the path, the query and
 * the resolved nav page from the top of the stack, and finds the sidebar entry that owns that
 * page; this drives the highlight, the tabs and the Settings crumb. Screens change the stack only
 * through the Ctx callbacks, and tick counters re-key the effects that reload data.
 */
package com.calrobex.bridgehr.staff

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Store
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.LocalApi
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.ModIcon
import com.calrobex.bridgehr.ui.Option
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.display
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Re-fetches the signed-in user; nav modules, grants and companies come with it. */
suspend fun loadMe(api: Api, me: MutableState<Me>) { me.value = Me(api.get("/v1/me").o()) }

/** The number of requests waiting for a checker (the top bar's badge). */
suspend fun countPending(api: Api, pending: MutableIntState) {
    // runCatching swallows any failure, so on a failed request the badge keeps its last count
    // instead of dropping to zero.
    runCatching { api.get("/v1/approvals?status=pending").rows().size }.onSuccess { pending.intValue = it }
}

/** Bumped after a record is deleted, so lists keyed on it read again. */
object AppState { var reloadTick by mutableIntStateOf(0) }

/** The staff portal: loads the user, then the sidebar (a drawer on narrow screens), the top bar, the routed screen and toasts. */
@Composable
fun StaffApp(api: Api, store: Store, logout: () -> Unit) {
    // Starts as a user with no data; the code below treats id 0 as "not loaded", both for the
    // loading screen and for the failure flag.
    val me = remember { mutableStateOf(Me(JsonObject(emptyMap()))) }
    // Incrementing meTick re-keys the LaunchedEffect below, so "Try again" and the portal's
    // refreshMe both start a fresh load.
    var meTick by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    // failed is cleared first, so a retry shows the spinner again. It is set afterwards only if
    // the id is still 0.
    LaunchedEffect(meTick) { failed = false; MeLoader(api, me)(); failed = me.value.id == 0 }
    CompositionLocalProvider(LocalApi provides api) {
        val m = me.value
        // The portal is never composed without a loaded user; until one arrives this shows either
        // the spinner or the error with retry and sign out.
        if (m.id == 0) Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (!failed) Loading()
            else {
                Banner("Couldn't load your account. Check the connection and try again.", "danger")
                Btn("Try again", "primary") { meTick++ }
                Btn("Sign out") { logout() }
            }
        } else Portal(api, store, m, logout) { meTick++ }
    }
}

/**
 * Owns navigation for one signed-in user. The stack starts at /dashboard and never empties,
 * because onBack pops only while more than one route remains. onGo skips a route equal to the top,
 * so tapping the current entry twice adds no duplicate.
 */
@Composable
private fun Portal(api: Api, store: Store, m: Me, logout: () -> Unit, refreshMe: () -> Unit) {
    val stack = remember { mutableStateListOf("/dashboard") }
    // Seeded from the Store, and onSetClient writes both the Store and this state, so the two stay
    // in step.
    var client by remember { mutableIntStateOf(store.client) }
    val toast = remember { mutableStateOf<ToastMsg?>(null) }
    val pending = remember { mutableIntStateOf(0) }
    var countTick by remember { mutableIntStateOf(0) }
    val setupLater = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on m, so a refreshed user object rebuilds the nav and then the shell. Grants and
    // clients are keyed the same way.
    val nav = remember(m) { navOf(m) }
    val shell = remember(nav) { shellMap(nav, m.isBridge) }
    val grants = remember(m) { m.o.strings("grants").toSet() }
    val clients = remember(m) { m.o.arr("clients").map { Option(it.int("id"), it.str("label"), it.str("sub")) } }
    // The route is always the top of the stack, e.g. /people/42?tab=pay#x gives path /people/42
    // and query {tab=pay}.
    val route = stack.last()
    val path = pathOf(route)
    val query = queryOf(route)
    val resolved = resolve(nav, route)
    // Provider staff read the company picked in the top bar, and any other user is pinned to their
    // tenantId. onReplace swaps the top route without growing the stack.
    val ctx = Ctx(api, m, nav, if (m.isBridge) client else m.tenantId, clients, path, query, grants,
        onSetClient = { store.client = it; client = it },
        onGo = { if (it != stack.last()) stack.add(it) },
        onReplace = { stack[stack.lastIndex] = it },
        onBack = { if (stack.size > 1) stack.removeAt(stack.lastIndex) },
        onToast = { msg, tone -> toast.value = ToastMsg(msg, tone) },
        onToastAction = { msg, label, action -> toast.value = ToastMsg(msg, null, label to action) },
        onRefreshCounts = { countTick++ }, onRefreshMe = refreshMe, onLogout = logout, setupLater = setupLater, scope = scope)
    // Re-runs when countTick is bumped or the user changes. It only asks the server if the user
    // may list approvals; otherwise the badge stays at 0.
    LaunchedEffect(countTick, m) { if (ctx.can("PLATFORM.approvals", "list")) PendingCounter(api, pending)() }
    // Keyed on the toast's id, so a new toast restarts the 4 s timer, and a change of key cancels
    // the old timer.
    LaunchedEffect(toast.value?.id) { if (toast.value != null) { delay(4000); toast.value = null } }
    // Intercepts back only while there is a route to pop; at the root, back goes to the default
    // handling.
    BackHandler(stack.size > 1) { ctx.back() }
    CompositionLocalProvider(LocalApp provides ctx) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Qf.paper).safeDrawingPadding()) {
            // At 840 dp and above, a fixed 250 dp sidebar sits beside the body; narrower screens
            // use a modal drawer.
            val wide = maxWidth >= 840.dp
            val drawer = rememberDrawerState(DrawerValue.Closed)
            val items = shell.groups.flatMap { it.items }
            // If no entry contains the resolved page, the Settings entry is picked only for the
            // /settings path itself, because shellMap leaves the hub page out of that entry's
            // pages.
            val current = items.firstOrNull { i -> i.pages.any { it.code == resolved.page?.code } } ?: items.firstOrNull { it.settings && path == "/settings" }
            val body = ShellBodyWrapper {
                // Tabs are passed only when the entry has more than one page. The resolved page is
                // passed as the settings page only when the current entry is the Settings hub.
                ShellBody(wide, scope, drawer, if (current?.tabs == true) current.pages else emptyList(), resolved,
                    resolved.page?.takeIf { current?.settings == true }, pending, route, path, query, m, shell)()
            }
            // In the drawer, onPick closes the drawer after a pick; the wide sidebar stays put, so
            // its onPick does nothing.
            if (wide) Row { Box(Modifier.width(250.dp)) { Sidebar(shell, current) {} }; Box(Modifier.weight(1f)) { body() } }
            else ModalNavigationDrawer({ ModalDrawerSheet(drawerContainerColor = Qf.brand) { Sidebar(shell, current) { scope.launch { drawer.close() } } } },
                drawerState = drawer) { body() }
            // Drawn last in the box, so the toast sits over both the sidebar and the body.
            AnimatedVisibility(toast.value != null, Modifier.align(Alignment.BottomCenter)) { ToastHost(toast).run { invoke() } }
        }
    }
}

/** The sidebar: the organisation, then the entries the user's nav allows, by group. */
@Composable
private fun Sidebar(shell: ShellMap, current: NavItem?, onPick: () -> Unit) {
    val app = LocalApp.current
    Column(Modifier.fillMaxHeight().background(Qf.brand).verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text(app.me.orgName("QF HRM"), Modifier.padding(8.dp), Qf.surface, 18.sp, fontFamily = display, fontWeight = FontWeight.SemiBold)
        // Tapping the name opens /profile, calling onPick first so the drawer closes.
        Small(app.me.name, Qf.sideFaint, Modifier.clickable { onPick(); app.go("/profile") }.padding(start = 8.dp, bottom = 8.dp))
        for (g in shell.groups) {
            // Untitled groups get no heading, so their entries follow straight on from the group
            // above.
            if (g.title.isNotEmpty()) Text(g.title.uppercase(), Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp), Qf.sideFaint, 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
            for (i in g.items) {
                // Identity check: current is one of these same NavItem objects, taken from
                // shell.groups, so at most one entry is highlighted, and none when current is
                // null.
                val on = i === current
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (on) Qf.brand2 else Color.Transparent)
                    .clickable { onPick(); app.go(i.path) }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ModIcon(i.icon, 20.dp, if (on) Qf.goldLight else Qf.sideText)
                    Text(i.label, color = if (on) Qf.surface else Qf.sideText, fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else null)
                }
            }
        }
    }
}

/** A short message at the bottom of the screen, with its action if it has one. */
@Composable
internal fun Toast(msg: ToastMsg, onDismiss: () -> Unit) {
    // Only the "danger" tone changes the background; every other tone, including null for action
    // toasts, uses ink.
    Row(Modifier.padding(16.dp).widthIn(max = 520.dp).clip(RoundedCornerShape(10.dp)).background(if (msg.tone == "danger") Qf.danger else Qf.ink)
        .padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f, false) lets long text take the spare width without pushing the buttons out,
        // while short text does not stretch.
        Text(msg.msg, Modifier.weight(1f, false).padding(vertical = 12.dp), Qf.surface, 14.sp)
        // Dismisses the toast first, then runs the action.
        msg.action?.let { (label, act) -> TextButton({ onDismiss(); act() }) { Text(label, color = Qf.goldLight, fontWeight = FontWeight.SemiBold) } }
        IconButton(onDismiss) { ModIcon("cross", 18.dp, Qf.surface) }
    }
}
