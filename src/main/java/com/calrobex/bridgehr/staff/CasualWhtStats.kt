/*
 * Shows three summary tiles for a month's casual fees: the summed gross and headcount, the
 * withholding total supplied by the caller, and the filing status. A non-empty filed string
 * switches the tone and wording of the last two tiles.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Stat
import kotlinx.serialization.json.JsonObject

/** Summary tiles for the monthly withholding tax on casual fees; [filed] holds the PRN once filed. */
private class CasualWhtStats(
    private val rows: List<JsonObject>,
    private val total: Double,
    private val filed: String,
) {
    @Composable
    operator fun invoke() {
        // Fees are summed here, but the withholding tax arrives already computed as total. The
        // count is of rows, so one person paid twice counts as two.
        val fees = rows.sumOf { row: JsonObject -> num(row, "gross") }
        Stat("Fees", ksh(fees), "Ksh to " + rows.size + " people")
        Stat(
            "WHT to remit",
            ksh(total),
            "Ksh, due by the 20th of next month",
            if (filed.length > 0) "ok" else "warn"
        )
        // An empty filed string means not filed. The tone is then null rather than warn, and the
        // subtitle points to a manual upload.
        Stat(
            "KRA return",
            if (filed.length > 0) "Filed" else "Not filed",
            if (filed.length > 0) "PRN " + filed else "Download the CSV and upload on iTax",
            if (filed.length > 0) "ok" else null
        )
    }
}
