/*
 * Renders a JSON row's issue date as a Compose text cell.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

@Composable
fun MoneyIssueDateCell(r: JsonObject) {
    // Draft rows show a dash; all others pass issue_date through date().
    Text(if (r.str("status") == "draft") "—" else r.str("issue_date").date())
}
