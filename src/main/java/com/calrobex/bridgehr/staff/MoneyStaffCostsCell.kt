/*
 * Renders a JSON row's staff_costs figure as a Compose money cell.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Money
import com.calrobex.bridgehr.ui.Qf
import kotlinx.serialization.json.JsonObject

@Composable
fun MoneyStaffCostsCell(r: JsonObject) {
    // Only an exact 0.0 shows a faint dash; otherwise the raw JSON element goes to Money.
    if (r.num("staff_costs") == 0.0) Text("—", color = Qf.inkFaint) else Money(r["staff_costs"])
}
