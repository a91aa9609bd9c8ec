/*
 * Shows a payroll finding's state as a Pill. Resolved findings show "Accepted"; otherwise the
 * finding's severity string is the Pill's first argument, and the Pill's text is chosen from that
 * severity.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Pill

import kotlinx.serialization.json.JsonObject

@Composable
internal fun PayrollFindingPill(f: JsonObject) {
    // Resolved is checked first, so it wins over any severity. Only a severity of exactly "block"
    // reads "Blocks"; every other value reads "Info".
    if (bool(f, "resolved")) Pill("resolved", text = "Accepted")
    else Pill(str(f, "severity"), text = if (str(f, "severity") == "block") "Blocks" else "Info")
}
