package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import kotlinx.serialization.json.JsonObject

/**
 * Net column cell; ksh is called as an extension on the raw element.
 */
internal object PayrollNetCell {
    @Composable
    operator fun invoke(l: JsonObject) {
        // Shows the net amount through SemiBoldText after formatting it with ksh.
        SemiBoldText(l["net"].ksh())
    }
}
