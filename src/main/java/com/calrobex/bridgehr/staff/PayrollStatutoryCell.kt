/*
 * Shows one combined figure for a payroll line: num reads "nssf", "shif" and "ahl" as numbers, and
 * their sum goes to ksh.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.num

import kotlinx.serialization.json.JsonObject

@Composable
internal fun PayrollStatutoryCell(l: JsonObject) {
    // For example, nssf 1080, shif 2750 and ahl 2250 give 6080 before formatting.
    Text(ksh(num(l, "nssf") + num(l, "shif") + num(l, "ahl")))
}
