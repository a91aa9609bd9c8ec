package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

internal object PayrollPeriodCell {
    /**
     * Invoked as a function value, so the object can stand wherever a composable taking a row is
     * expected.
     */
    @Composable
    operator fun invoke(r: JsonObject) {
        // Shows the row's period field through Bt.
        Bt(r.str("period"))
    }
}
