/*
 * Shows four summary tiles for the given payment rows: totals of gross, withheld tax and paid-out
 * net, plus a count of waiting rows.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Stat
import kotlinx.serialization.json.JsonObject

internal class CasualPaymentsStats(
    private val rows: List<JsonObject>,
) {
    @Composable
    operator fun invoke() {
        Stat("Fees this month", ksh(sum(rows, "gross")), "Ksh gross")
        Stat("WHT withheld", ksh(sum(rows, "wht")), "Ksh, to KRA")
        Stat("Paid out", ksh(sum(rows, "net", setOf("paid"))), "Ksh by M-Pesa", "ok")
        // A row counts as waiting when its status string is in UNPAID_CASUAL.
        val waiting = rows.count { it.str("status") in UNPAID_CASUAL }
        Stat("Waiting", waiting.toString(), "Draft or approved, not yet paid", "warn")
    }
}
