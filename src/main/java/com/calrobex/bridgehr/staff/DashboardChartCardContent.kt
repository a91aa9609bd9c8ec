/*
 * Renders the chart card's title as an H3 heading.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

internal class DashboardChartCardContent(
    private val title: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        H3(title)
    }
}
