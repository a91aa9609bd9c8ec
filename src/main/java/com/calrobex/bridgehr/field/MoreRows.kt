/*
 * Reads the summary's rows array and renders each entry's period, with its taxable and PAYE
 * amounts formatted through ksh.
 */
package com.calrobex.bridgehr.field

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

// One row per period, followed by a bold PAYE total over all periods.
@Composable
internal fun ColumnScope.MoreRows(summary: JsonObject) {
    Column {
        val rows = summary.arr("rows")
        var totalPaye = 0.0
        for (r in rows) {
            FRow(r.str("period"), "Taxable ${ksh(r.num("taxable"))}", "PAYE ${ksh(r.num("paye"))}")
        }
        // A second pass sums paye. For example, periods of 1200.5 and 800 give a total of 2000.5,
        // and an empty rows array still yields a Total row of 0.
        for (r in rows) { totalPaye = totalPaye + r.num("paye") }
        FRow("Total", "", "PAYE ${ksh(totalPaye)}", bold = true)
    }
}
