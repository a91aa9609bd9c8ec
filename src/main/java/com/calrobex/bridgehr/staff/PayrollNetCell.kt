package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import kotlinx.serialization.json.JsonObject

internal object PayrollNetCell {
    @Composable
    operator fun invoke(l: JsonObject) {
        // Shows the net amount through Bt after formatting it with ksh.
        Bt(l["net"].ksh())
    }
}
