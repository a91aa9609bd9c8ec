/*
 * Shows invoiced and collected amounts per month as paired bars keyed by each row's month, or an
 * empty message when no month has either amount above zero.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.monthLbl
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.plural
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Empty

internal class DashBodyRevenueBars(
    private val dm: DashModel,
    private val bridge: Boolean,
    private val org: String,
    private val paid: String,
) : @Composable (DashBoxTip) -> Unit {
    @Composable
    override fun invoke(bt: DashBoxTip) {
        // A month counts if either amount is positive, so collections in a month with nothing
        // invoiced still draw the chart.
        if (dm.revenue.any { num(it, "invoiced") > 0 || num(it, "collected") > 0 }) {
            // The description says Revenue when bridge is set and names org otherwise, and the
            // paid label heads the collected line.
            Bars(
                rows = dm.revenue,
                a = "invoiced",
                b = "collected",
                bt = bt,
                description = "${if (bridge) "Revenue" else "Invoices from $org"} by month, last 6 months",
                label = { r, _ -> monthLbl(str(r, "month")) },
                longLabel = { monthName(str(it, "month")) },
                lines = { listOf("Invoiced Ksh ${fig(it, "invoiced")}", "$paid Ksh ${fig(it, "collected")}", plural(num(it, "invoices"), "invoice")) },
            )
        } else {
            Empty("No invoices in the last 6 months")
        }
    }
}
