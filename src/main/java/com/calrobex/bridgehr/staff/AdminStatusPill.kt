/*
 * Shows a record's "status" field as a Pill with no other text.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Pill
import kotlinx.serialization.json.JsonObject

internal val AdminStatusPill: @Composable (JsonObject) -> Unit = { r ->
    Pill(str(r, "status"))
}
