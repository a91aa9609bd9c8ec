package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/**
 * Legend for the invoiced series; paid is held but not passed to the legend here.
 */
internal class DashBodyPaidLegend(
    private val paid: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Legend("Invoiced", paid)
    }
}
