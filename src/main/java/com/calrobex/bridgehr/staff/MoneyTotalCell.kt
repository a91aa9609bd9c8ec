/*
 * Renders a JSON row's total as a money cell, passing d = 2 to Money.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Money
import kotlinx.serialization.json.JsonObject

@Composable
fun MoneyTotalCell(r: JsonObject) {
    Money(r["total"], d = 2)
}
