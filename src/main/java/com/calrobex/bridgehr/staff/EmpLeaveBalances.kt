/*
 * Shows one stat per leave type, with the trimmed balance in bold above the type's name, inside
 * the caller's flow row. A muted hint is added when bal holds data but the list is empty.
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
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.display

import kotlinx.serialization.json.JsonObject

/** One stat per leave type with its balance; a hint once loaded when the company has no leave types. */
@Composable
fun FlowRowScope.EmpLeaveBalances(leaveTypes: List<Pair<String, JsonObject>>, bal: DataState) {
    // The pair's first element is ignored, so only the JSON object supplies the balance and name.
    for ((_, t) in leaveTypes) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val days = trim1(num(t, "balance"))
            Text(
                days,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = display
            )
            Small(str(t, "name"), color = Qf.inkSoft)
        }
    }
    // Both conditions must hold, so nothing is shown while bal has no data, and no hint appears
    // once any leave type is listed.
    if (bal.data != null && leaveTypes.isEmpty()) Muted("No leave types for this company yet.")
}
