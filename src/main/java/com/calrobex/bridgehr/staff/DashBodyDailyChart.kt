/*
 * Renders the daily attendance area chart, or an empty message when no day in the data has anyone
 * present.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Empty

internal class DashBodyDailyChart(
    private val dm: DashModel,
) : @Composable (DashBoxTip) -> Unit {
    @Composable
    override fun invoke(bt: DashBoxTip) {
        // One day with a positive present count is enough to draw the chart.
        if (dm.daily.any { num(it, "present") > 0 }) {
            AreaChart(dm.daily, bt)
        } else {
            Empty("No attendance in the last 30 days")
        }
    }
}
