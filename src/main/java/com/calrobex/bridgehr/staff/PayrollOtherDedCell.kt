/*
 * Renders a payroll row's other deductions, formatted by ksh, as plain non-bold Text.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import kotlinx.serialization.json.JsonObject

internal object PayrollOtherDedCell {
    @Composable
    operator fun invoke(l: JsonObject) {
        // A missing other_ded key passes null to ksh, because JsonObject lookup returns null for
        // absent keys.
        Text(l["other_ded"].ksh())
    }
}
