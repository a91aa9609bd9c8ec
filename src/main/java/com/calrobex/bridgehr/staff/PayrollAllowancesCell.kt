/*
 * Renders one payroll line's allowances value as Text by passing the raw JSON element, which is
 * null if the key is absent, to ksh.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.ksh

import kotlinx.serialization.json.JsonObject

@Composable
internal fun PayrollAllowancesCell(l: JsonObject) {
    Text(ksh(l["allowances"]))
}
