/*
 * Shows a reports screen. It loads the list of report definitions, lets the user pick one of them,
 * a date period and, for employee-scoped reports, an employee, then fetches that report and shows
 * it as a table with a CSV download. The report list feeds both the grouped picker and the
 * per-employee check. The report name, dates, client and employee fragment form the request path
 * and are also the keys that trigger a refetch. Rows arrive as arrays and are reshaped into
 * objects keyed by column name before they reach the table.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.list
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.today
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Eyebrow
import com.calrobex.bridgehr.ui.FieldBox
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Option
import com.calrobex.bridgehr.ui.Page
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.SearchSelect
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.cq
import com.calrobex.bridgehr.ui.download
import com.calrobex.bridgehr.ui.rememberData
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Turns a backend column name into a heading: "client" uses the company label, "site" uses the
 * branch label, and any other name goes to label unchanged.
 */
private fun heading(c: String) = label(if (c == "client") "company" else if (c == "site") "branch" else c)

/** Reports: pick a standard report and a period, view its rows and download them as CSV. */
@Composable
fun Reports() {
    val ctx = LocalApp.current
    val context = LocalContext.current
    val reportsRes = rememberData("/v1/bi/reports")
    var name by remember { mutableStateOf("headcount") }
    // Selected employee id; 0 means every employee.
    var emp by remember { mutableIntStateOf(0) }

    val reports = reportsRes.obj.arr("reports")
    // Is the selected report employee-scoped? (per_employee string "true").
    val perEmployee = reports.firstOrNull { it.str("name") == name }?.str("per_employee") == "true"
    // The employee parameter is added only when the report is per-employee and an employee is
    // chosen. Switching to a report that is not per-employee drops the filter but keeps emp, so it
    // applies again when the user switches back.
    val who = if (perEmployee && emp != 0) "&employee=$emp" else ""

    // By default the period starts on the first day of the previous month and runs to today, so it
    // always covers at least one full month.
    var from by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).minusMonths(1).toString()) }
    var to by remember { mutableStateOf(today()) }

    // Selected report over the chosen period, with optional employee scope.
    val path = cq("/v1/bi/report/$name?from=$from&to=$to$who", ctx.client)
    // who is among the keys, so changing the employee refetches even though the rest of the path
    // stays the same.
    val data = rememberData(path, name, from, to, ctx.client, who)

    val reportGroups = reports.map { it.str("group") }.distinct()

    val result = data.data as? JsonObject
    val columns = result?.strings("columns") ?: emptyList()
    val rawRows = result?.list("rows") ?: emptyList()
    // Each row array becomes an object keyed by column name, with its index as id.
    val rows = remember(data.data) {
        rawRows.mapIndexed { i, row ->
            val cells = row as? JsonArray
            val fields = linkedMapOf<String, JsonElement>("id" to JsonPrimitive(i))
            columns.forEachIndexed { j, c -> fields[c] = cells?.getOrNull(j) ?: JsonNull }
            JsonObject(fields)
        }
    }

    // Table columns: names from the backend; numeric-ness inferred from the first row's values.
    val first = rawRows.firstOrNull() as? JsonArray
    val cols = columns.map { c ->
        val v = first?.getOrNull(columns.indexOf(c)) as? JsonPrimitive
        // A column counts as numeric only if the first row holds a non-string primitive that
        // parses as a double, so 4 counts but "4" does not. With no rows every column is
        // non-numeric. For duplicate column names, indexOf checks only the first occurrence.
        Col(c, heading(c), v != null && v !is JsonNull && !v.isString && v.doubleOrNull != null)
    }

    Page(
        "Reports", "BI",
        "Standard reports for the whole business and each company. Every report follows the same access rules as the screens.",
    ) {
        // Report picker — standard reports by group.
        ReportPicker(name, reports, reportGroups) { name = it }
        // An empty title becomes null, so the card shows no title text rather than a blank one.
        Card(
            result?.str("title")?.ifEmpty { null }, "${rows.size} rows",
            actions = {
                if (perEmployee) Box(Modifier.width(240.dp)) { EmployeeFilter(ctx.client, emp) { emp = it } }
                Box(Modifier.width(140.dp).semantics { contentDescription = "From" }) { DateInput(from, { from = it }) }
                Box(Modifier.width(140.dp).semantics { contentDescription = "To" }) { DateInput(to, { to = it }) }
                Btn("Download Excel (CSV)", "primary") {
                    // The CSV request repeats the view's query plus format=csv, so the download
                    // matches the table on screen. The file is named from the report and period,
                    // for example headcount-<from>-<to>.csv.
                    val csv = cq("/v1/bi/report/$name?from=$from&to=$to&format=csv$who", ctx.client)
                    download(ctx, context, csv, "$name-$from-$to.csv")
                }
            },
        ) {
            // Passes null while the response is not a JSON object, which keeps that case apart
            // from a loaded report that simply has no rows.
            Table(if (result != null) rows else null, cols, emptyText = "No rows for this period.")
        }
    }
}

/// Employee search-select used to pick the subject of an employee-scoped report.
@Composable
private fun EmployeeFilter(client: Int, selected: Int, onSelect: (Int) -> Unit) {
    // Keyed on client, so the employee options reload when the client changes.
    val lookup = rememberData(cq("/v1/lookup/employees", client), client)
    val opts = remember(lookup.data) {
        lookup.obj.arr("options").map { Option(it.int("id"), it.str("label"), it.str("sub")) }
    }
    // Both placeholders read "Every employee", matching the screen's use of 0 for no employee
    // filter.
    SearchSelect(selected, opts, onSelect, "Every employee", emptyLabel = "Every employee", label = "Employee")
}

// Standard-report picker, grouped by area.
@Composable
private fun ReportPicker(value: String, reports: List<JsonObject>, groups: List<String>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // current is null when value is not in the list, for example before the reports load. The
    // field then shows the placeholder text with FieldBox's second argument set to true.
    val current = reports.firstOrNull { it.str("name") == value }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        FieldBox(current?.str("title") ?: "Choose a report…", current == null) { open = true }
        // Height is capped at 480dp so a long report list stays within the menu.
        DropdownMenu(open, { open = false }, Modifier.background(Color.White).heightIn(max = 480.dp)) {
            // Groups appear in the order of their first report. Each group then lists its reports
            // in the order they came from the backend.
            groups.forEach { g ->
                Eyebrow(g, modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 2.dp))
                reports.filter { it.str("group") == g }.forEach { r ->
                    val on = r.str("name") == value
                    DropdownMenuItem(text = {
                        Text(r.str("title"), color = if (on) Qf.accent else Qf.ink,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
                    }, onClick = { open = false; onChange(r.str("name")) })
                }
            }
        }
    }
}
