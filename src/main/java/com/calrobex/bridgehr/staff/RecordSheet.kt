/*
 * Renders a record as a vertical list of label/value rows, one per field definition, reading
 * values from a JSON object by each field's name. Each value cell is drawn by CellFor, wrapped in
 * RefLink for qualifying ref fields, under one shared text style.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Qf

/**
 * The record detail body: one label/value row per field.
 * A "ref" field with a non-zero id is wrapped in a link to the referenced record.
 */
@Composable
fun RecordSheet(fields: List<FieldDef>, row: kotlinx.serialization.json.JsonObject) {
    // With no field definitions, nothing is emitted at all.
    if (fields.isEmpty()) return
    
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        fields.forEach { def ->
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    def.label,
                    modifier = Modifier.width(132.dp).padding(end = 10.dp, top = 1.dp),
                    color = Qf.inkSoft,
                    fontSize = 13.sp
                )
                // The weight gives the value box all row width left after the fixed 132 dp label.
                Box(Modifier.weight(1f)) {
                    // Any Text inside CellFor that sets no style of its own picks up this color
                    // and size.
                    ProvideTextStyle(TextStyle(color = Qf.ink, fontSize = 13.5.sp)) {
                        // A ref field whose int lookup is zero falls through to the plain cell
                        // below.
                        if (def.type == "ref" && int(row, def.name) != 0) {
                            RefLink(def.ref, int(row, def.name)) {
                                CellFor(def, row)
                            }
                        } else {
                            CellFor(def, row)
                        }
                    }
                }
            }
        }
    }
}
