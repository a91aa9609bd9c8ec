/*
 * Lists the current client's field check-ins on a map and in a table, and lets a reviewer approve
 * or reject the ones still pending. FieldReview loads the rows and hands them to CheckinMap, which
 * draws one marker per check-in. The rejecting state holds the row being rejected: while it is
 * non-null, a dialog shows that row through CheckinPopup with a note field bound to the note
 * state. reviewCheckin posts a decision to the check-in's approval, then reloads the list and the
 * app's counts.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.dateTime
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

/** Field check-in review (/field): check-ins made outside the branch zone, on a map and in a list, to approve or reject with a note. */
@Composable
fun FieldReview() {
    val app = LocalApp.current
    // The current client goes into the query and is also passed as the second argument, so the
    // loaded rows follow the selected client.
    val d = rememberData(cq("/v1/field/checkins", app.client), app.client)
    // Row whose rejection is being written; null keeps the reject dialog closed.
    val rejecting = remember { mutableStateOf<JsonObject?>(null) }
    // Text of the reject note, edited in the dialog and held here so the dialog's buttons can read
    // it.
    val note = remember { mutableStateOf("") }
    Page(
        "Field attendance", "PEOPLE · Time",
        "Check-ins made outside the branch zone wait here. Approve them, or reject them with a note to the employee.",
    ) {
        // The map is drawn only when there is at least one row, because CheckinMap centres its
        // camera on rows[0].
        d.rows?.takeIf { it.isNotEmpty() }?.let { CheckinMap(it) }
        // Distance is rounded to whole metres, so 152.6 shows as 153 m.
        Table(d.rows, listOf(
            Col("employee_name", "Employee"),
            Col("at", "When") { Text(dateTime(str(it, "at"))) },
            Col("distance_m", "From branch", true) { Text("${num(it, "distance_m").roundToInt()} m · ${str(it, "site_name")}") },
            Col("review_status", "Review") { Pill(str(it, "review_status")) },
            Col("id", "") { r ->
                if (str(r, "review_status") == "pending") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only rows whose review_status is pending get these buttons; decided rows
                    // show just their pill.
                    Btn("Approve", "ok", small = true) { approveCheckin(app, d, r) }
                    Btn("Reject", "danger", small = true) { startRejecting(note, rejecting, r) }
                }
            },
        ), emptyText = "No check-ins to review.")
    }
    // A non-null row opens the dialog with its details and the note field; dismissing sets the row
    // back to null, which closes it.
    rejecting.value?.let { r ->
        Modal("Reject check-in", onDismiss = { rejecting.value = null }, actions = { CheckinButtons(app, d, r, rejecting, note) }) {
            CheckinPopup(r)
            Field("Note to the employee") { Input(note.value, { note.value = it }) }
        }
    }
}

/** The check-ins as markers; tapping one opens its info window. */
@Composable
private fun CheckinMap(rows: List<JsonObject>) {
    val camera = rememberCameraPositionState {
        // Zoom 13 on the first row. The initializer runs once, so a reload with different rows
        // does not move the camera.
        position = CameraPosition.fromLatLngZoom(LatLng(num(rows[0], "lat"), num(rows[0], "lng")), 13f)
    }
    GoogleMap(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(12.dp)), cameraPositionState = camera) {
        // Keying by check-in id keeps each remembered MarkerState with the same check-in when rows
        // are reordered or reloaded.
        for (p in rows) key(int(p, "id")) {
            val pos = LatLng(num(p, "lat"), num(p, "lng"))
            // The state is created once per key, so on its own it would keep the first position it
            // was given.
            val state = remember { MarkerState(pos) }
            // After each successful composition, the row's current position is passed to
            // updateMarkerPosition.
            SideEffect { updateMarkerPosition(state, pos) }
            MarkerInfoWindow(state) { marker -> CheckinWindow(marker, p) }
        }
    }
}

/** What a check-in marker's window shows: who, when, how far from the branch, and the review. */
@Composable
internal fun CheckinPopup(p: JsonObject) {
    Column(Modifier.background(Qf.surface, RoundedCornerShape(8.dp)).padding(10.dp)) {
        Text(str(p, "employee_name"), color = Qf.ink, fontWeight = FontWeight.SemiBold)
        Small("${dateTime(str(p, "at"))} · ${num(p, "distance_m").roundToInt()} m from ${str(p, "site_name")}")
        // Rows with mock set get a warning in the danger colour.
        if (bool(p, "mock")) Small("Location may be simulated", Qf.danger)
        // The review note line appears only when the note is non-empty.
        if (str(p, "review_note").isNotEmpty()) Small(str(p, "review_note"))
    }
}

/** Decides a check-in's review through its approval; a rejection carries [note] to the employee. */
internal suspend fun reviewCheckin(app: Ctx, d: DataState, r: JsonObject, approve: Boolean, note: String) {
    // Starts true and is overwritten inside the action from the response's final field.
    var final = true
    val done = app.act {
        // Posts to the check-in's approval_id rather than to the check-in, and sends the note as
        // the reason whether approving or rejecting.
        final = bool(o(app.api.post("/v1/approvals/${int(r, "approval_id")}/decide", jo("approve" to approve, "reason" to note))), "final")
    }
    // When app.act reports failure, no toast is shown and nothing reloads.
    if (!done) return
    // A rejection always gets the rejected message. An approval that is not final means a second,
    // different checker still has to decide.
    app.toast(if (!approve) "Check-in rejected." else if (final) "Check-in approved." else "First check recorded. A second, different checker must now sign off.")
    // The list is reloaded first, then the app's counts are refreshed.
    d.reload()
    app.refreshCounts()
}
