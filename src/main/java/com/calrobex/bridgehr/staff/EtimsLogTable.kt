/*
 * Shows log rows in a table with five columns: time, document kind, company, endpoint and result.
 * The Result cell stacks a status pill taken from ok, the eTIMS code when it is non-empty, and an
 * error cut to two lines. Clicking a row stores its whole JsonObject in show, which is the same
 * type EtimsLogDetail takes.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.MonoText
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.StatusPill
import com.calrobex.bridgehr.ui.Table
import kotlinx.serialization.json.JsonObject

class EtimsLogTable internal constructor(
    private val data: DataState,
    private val show: MutableState<JsonObject?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A row click replaces show's value with that full row, including fields that no column
        // displays.
        Table(
            data.rows,
            listOf(
                Col("at", "When", render = { r -> MonoText(r["at"].text()) }),
                Col("doc_kind", "Document", render = { r ->
                    Text(
                        docKindName(r),
                        fontWeight = FontWeight.Bold,
                        color = Qf.ink,
                    )
                }),
                Col("client_name", "Company"),
                Col("endpoint", "Endpoint", render = { r -> MonoText(r["endpoint"].text()) }),
                Col("ok", "Result", render = { r ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // truthy alone picks the label: only values it accepts give OK, and
                        // anything else gives Failed.
                        StatusPill(if (truthy(r["ok"])) "OK" else "Failed")
                        // The code is shown only when the key exists and its text is non-empty, so
                        // a blank code adds no line.
                        r["etims_code"]?.let { code -> if (code.text().isNotEmpty()) MonoText(code.text()) }
                        r["error"]?.let { err ->
                            if (err.text().isNotEmpty()) {
                                // Errors are cut at two lines with an ellipsis, which keeps each
                                // row's height bounded.
                                Text(
                                    err.text(),
                                    fontSize = 11.sp,
                                    color = Qf.danger,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Unit
                        }
                    }
                }),
            ),
            onRowClick = { show.value = it },
        )
    }
}
