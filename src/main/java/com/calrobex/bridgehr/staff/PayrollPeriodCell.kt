package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

/**
 * Shows the raw period string, unlike the run header, which formats it with monthName.
 */
internal object PayrollPeriodCell {
    @Composable
    operator fun invoke(r: JsonObject) {
        // Shows the row's period field through SemiBoldText.
        SemiBoldText(r.str("period"))
    }
}
