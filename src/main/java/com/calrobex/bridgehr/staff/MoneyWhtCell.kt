/*
 * Renders a JSON row's wht amount as a Compose money cell.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Money
import com.calrobex.bridgehr.ui.Qf
import kotlinx.serialization.json.JsonObject

@Composable
fun MoneyWhtCell(r: JsonObject) {
    // An exact 0.0 shows a faint dash instead, the same rule as the staff costs cell.
    if (r.num("wht") == 0.0) Text("—", color = Qf.inkFaint) else Money(r["wht"])
}
