/*
 * Shows gross and net payroll per month as paired bars, labelled from each row's period, with
 * three detail lines per month. When no row has a positive gross it shows an empty message
 * instead.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.monthLbl
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.plural
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Empty

internal class DashBodyPayrollTrend(
    private val dm: DashModel,
) : @Composable (DashBoxTip) -> Unit {
    @Composable
    override fun invoke(bt: DashBoxTip) {
        // Only gross is checked, so rows with a positive net but zero gross still count as empty.
        if (dm.trend.any { num(it, "gross") > 0 }) {
            // The third detail line joins the headcount with runs_done out of runs_all, and plural
            // words the payroll count.
            Bars(
                rows = dm.trend,
                a = "gross",
                b = "net",
                bt = bt,
                description = "Payroll by month, gross and net, last 6 months",
                label = { r, _ -> monthLbl(str(r, "period")) },
                longLabel = { monthName(str(it, "period")) },
                lines = {
                    listOf(
                        "Gross Ksh ${fig(it, "gross")}",
                        "Net Ksh ${fig(it, "net")}",
                        "${fig(it, "headcount")} employees · ${fig(it, "runs_done")} of ${plural(num(it, "runs_all"), "payroll")}",
                    )
                },
            )
        } else {
            Empty("No approved payroll in the last 6 months")
        }
    }
}
