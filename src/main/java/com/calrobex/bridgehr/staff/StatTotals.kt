/*
 * Shows three totals: employee deductions, employer contributions, and their sum, labelled with
 * the due date formatted by date(due).
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.date

@Composable
internal fun FlowRowScope.StatTotals(tOwn: Double, tEmployer: Double, due: String) {
    RemitTotal("Deducted from employees", tOwn)
    RemitTotal("Paid by the employer on top", tEmployer)
    RemitTotal("Total to pay by ${date(due)}", tOwn + tEmployer)
}
