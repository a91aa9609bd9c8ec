package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData
import com.calrobex.bridgehr.ui.rememberFilePicker
import com.calrobex.bridgehr.ui.toneColors
import kotlinx.serialization.json.JsonObject

/** Attendance (/attendance): the register of day squares, the correction panel and the device-log import. */
@Composable
fun Attendance() {
    val app = LocalApp.current
    val d = rememberData(cq("/v1/attendance/register", app.client), app.client)
    val correcting = remember { mutableStateOf(false) }
    val values = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val importing = remember { mutableStateOf(false) }
    // 0 means no device has been chosen, and the import button stays disabled.
    val device = remember { mutableIntStateOf(0) }
    val file = remember { mutableStateOf<Picked?>(null) }
    val res = remember { mutableStateOf<JsonObject?>(null) }
    val pick = rememberFilePicker { file.value = it }
    Page(
        "Attendance", "PEOPLE · Time",
        "Each square is a day: tap it for the times. Corrections go to Approvals; device logs load punches from a clock.",
        actions = {
            Btn("Correction") { openCorrections(correcting) }
            Btn("Import") { importing.value = !importing.value; res.value = null }
        },
    ) {
        if (correcting.value) Card("Attendance correction") {
            Field("Employee") { CorrectionsEmployeeField(app.client, values) }
            CorrectionsDayField(values)
            CorrectionsTimeFields(values)
            Field("Reason") { CorrectionsReasonInput(values) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Btn("Cancel") { correctionsClose(correcting) }
                Btn("Send for approval", "primary") { correctionsSubmit(app, d, values, correcting) }
            }
        }
        if (importing.value) Card("Import a device log") {
            ImportFields(app, device, pick, file)()
            // The register reloads after the import so new punches show.
            Btn("Import log", "primary", disabled = device.intValue == 0 || file.value == null) { ImportAct(app, device, file, res)(); d.reload() }
            res.value?.let { r -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(ImportSummary(r)) { invoke() } } }
        }
        Table(d.rows, listOf(
            Col("name", "Employee") { NameCell(it, app) },
            Col("days", "Days") { DayRow(app, it) },
            Col("days_worked", "Worked", true),
            Col("absent_days", "Absent", true),
        ), emptyText = "No attendance recorded yet.")
    }
}

/** Tone of a register day by its status. */
private fun dayTone(status: String) = when (status) {
    "present" -> "ok"
    "late", "flagged" -> "warn"
    "absent" -> "danger"
    "leave" -> "info"
    else -> "neutral"
}

/** One day of the register: a square in the day's tone with [label] in it. */
@Composable
internal fun DaySquare(status: String, size: Dp, label: String, onTap: () -> Unit) {
    // toneColors returns the background colour first and the text colour second.
    val (bg, fg) = toneColors(dayTone(status))
    Box(Modifier.size(size).clip(RoundedCornerShape(4.dp)).background(bg).clickable(onClick = onTap), contentAlignment = Alignment.Center) {
        Text(label, color = fg, fontSize = 9.sp)
    }
}

/** A day's tip: date, status and, when worked, the times and hours, e.g. "21 Jan 2025 · Late · 08:22–17:10 · 8.8 h". */
internal fun dayTip(day: JsonObject): String {
    // A day with no "in" shows no times. A missing "out" leaves an open range such as "08:22–".
    val times = if (str(day, "in").isEmpty()) "" else "${str(day, "in")}–${str(day, "out")}"
    // Hours are shown only alongside the times.
    val hours = str(day, "hours").takeIf { times.isNotEmpty() && it.isNotEmpty() }?.let { "$it h" }.orEmpty()
    // Empty parts are dropped, so an absent day reads like "21 Jan 2025 · Absent".
    return listOf(date(str(day, "date")), label(str(day, "status")), times, hours).filter { it.isNotEmpty() }.joinToString(" · ")
}
