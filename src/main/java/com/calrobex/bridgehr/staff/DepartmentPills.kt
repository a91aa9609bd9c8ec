/*
 * Shows each department row as an info-toned pill labelled with its name field.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.Pill

import kotlinx.serialization.json.JsonObject

/**
 * A null list is treated as empty; null and empty both show the muted placeholder.
 */
internal fun DepartmentPills(rows: List<JsonObject>?): @Composable FlowRowScope.() -> Unit = {
    for (r in rows ?: emptyList())
        Pill(tone = "info", text = str(r, "name"))
    if (rows.isNullOrEmpty()) Muted("None yet.")
}
