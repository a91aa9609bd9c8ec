/*
 * Adds two full-width buttons to a flow row: one passes the rows, context, run and app to
 * downloadCsv, and the other calls onClose.
 */
package com.calrobex.bridgehr.staff

import android.content.Context

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx

import kotlinx.serialization.json.JsonObject

@Composable
internal fun FlowRowScope.StatBreakdownActions(
    rows: List<JsonObject>, context: Context, run: JsonObject, app: Ctx, onClose: () -> Unit,
) {
    Btn("Download CSV", width = true) { downloadCsv(rows, context, run, app) }
    Btn("Close", width = true) { onClose() }
}
