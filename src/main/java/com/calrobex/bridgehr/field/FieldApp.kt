package com.calrobex.bridgehr.field

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.CheckinQueue
import com.calrobex.bridgehr.Fix
import com.calrobex.bridgehr.Locator
import com.calrobex.bridgehr.StatusBarIcons
import com.calrobex.bridgehr.Store
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.distanceM
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.tokenOwner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.ModIcon
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.display
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * Each entry is a key, a label and an icon name. An unknown tab key falls through to More.
 */
private val TABS = listOf(Triple("checkin", "Check-in", "pin"), Triple("leave", "Leave", "sun"),
    Triple("pay", "Pay", "wallet"), Triple("more", "More", "user"))

/** The field app for employees: check-in, leave, pay and more, on a bottom bar. */
@Composable
fun FieldApp(store: Store, api: Api, logout: () -> Unit) {
    // Saveable, so the chosen tab survives activity recreation.
    var tab by rememberSaveable { mutableStateOf("checkin") }
    // The signed-in employee with their branch and check-in policy (a 401 here returns to the sign-in screen).
    var me by remember { mutableStateOf<JsonObject?>(null) }
    // On failure me stays null and the check-in tab stays on "Loading…".
    LaunchedEffect(Unit) { runCatching { api.get("/v1/me").o() }.onSuccess { me = it } }
    StatusBarIcons(true)
    Column(Modifier.fillMaxSize().background(Qf.paper).safeDrawingPadding()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // The stored name shows only until /v1/me loads. After that, a missing name shows as
            // empty.
            Text(me?.str("name") ?: store.name.orEmpty(), color = Qf.ink, fontFamily = display, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Small(me?.str("client_name").orEmpty())
        }
        // The weight keeps the tab bar pinned to the bottom while the content scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when (tab) {
                "checkin" -> CheckInTab(store, api, me)
                "leave" -> LeaveTab(api)
                "pay" -> PayTab(api)
                else -> MoreTab(api, logout)
            }
        }
        Row(Modifier.fillMaxWidth().background(Qf.surface)) {
            TABS.forEach { (key, text, icon) ->
                val c = if (key == tab) Qf.accent else Qf.inkFaint
                Column(Modifier.weight(1f).clickable { tab = key }.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    ModIcon(icon, 22.dp, c)
                    Text(text, color = c, fontSize = 12.sp)
                }
            }
        }
    }
}

private fun granted(ctx: Context, p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

@Composable
private fun ColumnScope.CheckInTab(store: Store, api: Api, me: JsonObject?) {
    val site = me?.obj("site")
    if (me == null) { Muted("Loading…"); return }
    if (site == null) { Note("You have no branch to check in at. Ask your supervisor.", "warn"); return }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cm = remember { ctx.getSystemService(ConnectivityManager::class.java)!! }
    // This is only the starting value. The network callback keeps it current.
    val online = remember { mutableStateOf(cm.activeNetwork != null) }
    val queued = remember { mutableIntStateOf(CheckinQueue.pending(store)) }
    val msg = remember { mutableStateOf<Pair<String, String>?>(null) }
    val week = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val hasPerm = remember { mutableStateOf(granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) }
    val camera = remember { mutableStateOf(granted(ctx, Manifest.permission.CAMERA)) }
    val fix = remember { mutableStateOf<Fix?>(null) }
    val source = remember { mutableStateOf<String?>(null) }
    val now = remember { mutableStateOf(OffsetDateTime.now()) }
    val selfie = remember { mutableStateOf<Bitmap?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { runCatching { week.value = loadWeek(api) } }
    // Ticks every second for the header clock and the check-in "at" time.
    LaunchedEffect(Unit) { while (true) { now.value = OffsetDateTime.now(); delay(1000) } }
    // Keyed on hasPerm, so granting location starts the locator. The returned disposable runs when
    // hasPerm changes or the tab leaves composition.
    DisposableEffect(hasPerm.value) {
        // The source is read before start so the label is there from the first fix.
        val loc = if (hasPerm.value) Locator(ctx) { fix.value = it }.also { source.value = it.source; it.start() } else null
        val cb = CheckInNetworkCallback(scope, online, store, api, queued, msg, week, cm)
        cm.registerDefaultNetworkCallback(cb)
        CheckInDisposable(loc, cm, cb)
    }
    // A missing lat, lng or radius reads as 0.0. A zero radius counts the device as in the zone
    // only at the exact centre.
    val lat = site.num("lat"); val lng = site.num("lng"); val radius = site.num("radius")
    val dist = fix.value?.let { distanceM(it.lat, it.lng, lat, lng) }
    // Checked in: the last check-in still on the phone says so, else today's row has an "in" and no "out".
    val today = week.value.firstOrNull { it.str("date") == LocalDate.now().toString() }
    // Only this account's queued entries count, matched with CheckinQueue.mine against the token's
    // owner.
    val last = if (queued.intValue > 0) store.queue.lastOrNull { CheckinQueue.mine(it, tokenOwner(store.token)) } else null
    // A queued check-in wins over today's row because the server has not seen it yet.
    val checkedIn = last?.let { it.str("kind") == "in" } ?: (today != null && today.str("in").isNotEmpty() && today.str("out").isEmpty())
    // The zone edge counts as inside. With no fix the device is never in the zone.
    CheckInScroll(scope, store, api, online, queued, msg, week, lat, lng, radius, dist != null && dist <= radius,
        me.obj("policy")?.bool("selfie_required") == true, checkedIn, ctx, me, dist, hasPerm, fix, source, now, selfie, camera, busy)
}

/** Balances, own requests, leave types. */
internal suspend fun leaveTabLoad(api: Api, balances: MutableState<JsonObject?>, reqs: MutableState<List<JsonObject>?>,
                                  types: MutableState<List<JsonObject>?>) {
    // A missing balances row gives an empty object rather than null, so the cards leave their
    // loading state.
    balances.value = api.get("/v1/leave/balances").rows().firstOrNull()?.obj("balances") ?: JsonObject(emptyMap())
    // Shown in the reverse of server order. asReversed gives a view, not a copy.
    reqs.value = api.get("/v1/leave/requests").rows().asReversed()
    types.value = api.get("/v1/r/leave-types").rows()
}

@Composable
private fun ColumnScope.LeaveTab(api: Api) {
    val balances = remember { mutableStateOf<JsonObject?>(null) }
    val reqs = remember { mutableStateOf<List<JsonObject>?>(null) }
    val types = remember { mutableStateOf<List<JsonObject>?>(null) }
    // 0 means no type has been chosen, and Select then gets null.
    val type = remember { mutableIntStateOf(0) }
    val from = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<Pair<String, String>?>(null) }
    // On failure, any lists loaded before the failing call keep their values.
    LaunchedEffect(Unit) { runCatching { leaveTabLoad(api, balances, reqs, types) }.onFailure { msg.value = errorText(it) to "danger" } }
    LeaveTabBalanceCards(balances)
    FCard("Request leave") {
        // Ids are passed as strings and parsed back to Int when one is picked.
        Select(type.intValue.takeIf { it != 0 }?.toString(), types.value.orEmpty().map { it.int("id").toString() to it.str("name") },
            { type.intValue = it.toInt() }, "Leave type")
        Field("From") { LeaveTabFromDateField(from) }
        Field("To") { LeaveTabToDateField(to) }
        Input(reason.value, { reason.value = it }, label = "Reason")
        Btn("Send leave request", "primary", width = true) { leaveTabSubmit(api, type, from, to, reason, msg, balances, reqs, types) }
        msg.value?.let { (t, tone) -> Note(t, tone) }
    }
    FCard("My requests") {
        val list = reqs.value
        // A null list means still loading, which is different from an empty one.
        if (list == null) Muted("Loading…") else if (list.isEmpty()) Muted("No leave requests yet.")
        list?.forEach { r ->
            FRow(r.str("leave_type"), date(r.str("start_date")) + " – " + date(r.str("end_date")), r.str("status").label(),
                color = r.str("status").statusColor())
        }
    }
}

@Composable
private fun ColumnScope.PayTab(api: Api) {
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JsonObject>?>(null) }
    val err = remember { mutableStateOf("") }
    val open = remember { mutableStateOf<JsonObject?>(null) }
    val formOpen = remember { mutableStateOf(false) }
    val kind = remember { mutableStateOf("advance") }
    val amount = remember { mutableStateOf("") }
    val installment = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    // Built once and kept across recompositions.
    val slips = remember { PaySlipsContent(rows, err, scope, api, open) }
    LaunchedEffect(Unit) { try { rows.value = api.get("/v1/payroll/lines").rows().asReversed() } catch (e: Exception) { err.value = errorText(e) } }
    // While a payslip is open, only its detail card is shown.
    open.value?.let { FCard { PayslipDetail(it, open) }; return }
    FCard("Payslips") { with(slips) { Content() } }
    FCard { PayFormContent(api, formOpen, kind, amount, installment, reason, msg) }
}

@Composable
private fun ColumnScope.MoreTab(api: Api, logout: () -> Unit) {
    // The PAYE figures per payslip (as on the P9).
    val tax = remember { mutableStateOf<JsonObject?>(null) }
    val cur = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val pinMsg = remember { mutableStateOf("") }
    // On failure the card stays on "Loading…".
    LaunchedEffect(Unit) { runCatching { tax.value = api.get("/v1/payroll/lines").o() } }
    FCard("Tax summary") { tax.value?.let { MoreRows(it) } ?: Muted("Loading…") }
    FCard("Change PIN") { MorePinContent(api, cur, new, pinMsg) }
    Btn("Sign out", width = true) { logout() }
}
