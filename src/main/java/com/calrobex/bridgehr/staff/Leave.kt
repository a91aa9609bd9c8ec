/*
 * Shows leave administration for the current client. It has a table of leave requests, a balance
 * table with one column per leave type, an editable table of each type's yearly days, and a dialog
 * for a new request. Requests and balances are loaded for the selected client; leave types come
 * from a shared list that drives both the balance columns and the days table. The open state shows
 * the request dialog, values collects its fields for submission, and days gathers yearly-day edits
 * until Save days writes them.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData

/** Leave administration (/leave): requests, each person's balances, this month's accrual and the days each leave type gives a year. */
@Composable
fun Leave() {
    val app = LocalApp.current
    val requests = rememberData(cq("/v1/leave/requests", app.client), app.client)
    val balances = rememberData(cq("/v1/leave/balances", app.client), app.client)
    // Leave types are loaded without a client, and the balance columns and the days table are both
    // built from them.
    val types = rememberData("/v1/r/leave-types")
    val open = remember { mutableStateOf(false) }
    // Field values of the new-request dialog, written by the form fields below and read by
    // LeaveRequestsSubmit.
    val values = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Unsaved yearly-day edits, keyed by Int and holding the typed text. While it is empty, Save
    // days is disabled.
    val days = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    Page(
        "Leave", "PEOPLE · Time",
        "Requests go to Approvals. Balances grow when this month's leave is added.",
        actions = {
            Btn("New request", "primary") { LeaveRequestsOpen(open)() }
            Btn("Add this month's leave") { accrueAndReload(app, balances) }
        },
    ) {
        Card("Requests") {
            Table(requests.rows, listOf(
                Col("employee_name", "Employee"),
                Col("leave_type", "Type"),
                Col("start_date", "Dates") { Text("${date(str(it, "start_date"))} – ${date(str(it, "end_date"))}") },
                Col("days", "Days", true),
                Col("status", "Status") { Pill(str(it, "status")) },
            ), emptyText = "No leave requests.")
        }
        Card("Balances") {
            // One column per leave type with a limit; unpaid leave (UL) has no balance.
            val codes = types.rows.orEmpty().map { str(it, "code") }.filter { it != "UL" }
            // Each balance column uses the type code as both its key and its header and is drawn
            // by BalanceCell. Until types load, only the Employee column shows.
            Table(balances.rows, listOf(Col("name", "Employee")) + codes.map { c -> Col(c, c, true) { BalanceCell(it, app, c) } })
        }
        Card("Days per year", actions = {
            Btn("Save days", "primary", disabled = days.value.isEmpty()) {
                // Edits are cleared only when app.act reports success, so a failed save keeps them
                // for another try. Balances reload in the same action, right after saving.
                if (app.act("Leave days saved.") { saveLeaveDays(app, types, days); balances.reload() }) days.value = emptyMap()
            }
        }) {
            Table(types.rows, listOf(Col("name", "Leave type"), Col("days_per_year", "Days") { LeaveDaysField(it, days) }))
        }
    }
    // The dialog exists only while open is true. Its buttons invoke the functions returned by
    // LeaveRequestsClose and LeaveRequestsSubmit.
    if (open.value) Modal("New leave request", onDismiss = { open.value = false }, actions = {
        Btn("Cancel") { LeaveRequestsClose(open)() }
        Btn("Send for approval", "primary") { LeaveRequestsSubmit(app, requests, values, open)() }
    }) {
        Field("Employee") { LeaveRequestsEmployeeSelect(app.client, values)() }
        LeaveTypeField(app.client, values)
        LeaveDatesFields(values)
        Field("Reason") { ReasonField(values) }
    }
}
