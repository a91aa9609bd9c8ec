package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Loading
import kotlinx.serialization.json.JsonObject

/**
 * "What's your pay?" rates card: a loading indicator until the rates arrive,
 * then the rates in force.
 */
fun ratesStepCard(
    r: JsonObject?,
): @Composable ColumnScope.() -> Unit = {
    if (r == null) Loading() else RatesInForce(r)
}
