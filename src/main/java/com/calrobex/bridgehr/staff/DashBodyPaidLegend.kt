package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/**
 * Legend of the invoiced series and the [paid] series.
 */
internal class DashBodyPaidLegend(
    private val paid: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Legend("Invoiced", paid)
    }
}
