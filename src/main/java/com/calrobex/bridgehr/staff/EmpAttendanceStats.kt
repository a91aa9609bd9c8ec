/*
 * Builds five value-label pairs from an attendance JSON object and shows each as a bold figure
 * above a soft-coloured caption, laid out inside the caller's flow row.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.display

import kotlinx.serialization.json.JsonObject

/** The attendance figures as a row of compact stats. */
@Composable
fun FlowRowScope.EmpAttendanceStats(a: JsonObject) {
    // Leave and overtime each add two fields before trim1, e.g. 2 paid plus 1 unpaid leave days
    // gives 3. The late figure is shown as its raw string. The days-worked caption carries the
    // scheduled total.
    val stats = listOf(
        trim1(num(a, "days_worked")) to "Days worked of ${str(a, "scheduled_days")}",
        trim1(num(a, "absent_days")) to "Absent",
        str(a, "late_days") to "Late",
        trim1(num(a, "paid_leave_days") + num(a, "unpaid_leave_days")) to "On leave",
        trim1(num(a, "ot_weekday_hours") + num(a, "ot_rest_hours")) to "Overtime hours"
    )
    for ((value, label) in stats) {
        // Each pair gets its own Column, so the flow row can wrap the stats as separate items.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                value,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = display
            )
            Small(label, color = Qf.inkSoft)
        }
    }
}
