/*
 * Shows a titled table of one resource's records, filtered by field values and looked up in the
 * metadata from rememberMeta; clicking a row opens its view page, and an Add button, when allowed,
 * opens a prefilled new form.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.CardHead
import com.calrobex.bridgehr.ui.Col
import com.calrobex.bridgehr.ui.Table
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberData
import kotlinx.serialization.json.JsonObject

// Lists the records of a related resource that match the filter, with an optional add button.
@Composable
fun Related(res: String, title: String, filter: Map<String, Any?>, createPath: String? = null, bare: Boolean = false) {
    val meta = rememberMeta()
    val app = LocalApp.current
    val def = meta?.find { it.name == res }
    // Builds both the query string and the data key; for example, filter {dept=3, active=true}
    // gives "f.dept=3&f.active=true".
    val key = filter.entries.joinToString("&") { "f.${it.key}=${it.value}" }
    // This call comes before the early return, so it runs on every composition, with a null URL
    // until the resource definition is found.
    val data = rememberData(if (def != null) "/v1/r/$res?$key" else null, key, def != null)
    if (def == null) return
    val path = createPath ?: "/$res"
    // Filtered fields are dropped because every row shares their value, and money and number
    // columns are right-aligned.
    val cols = def.fields.filter { it.list && it.name !in filter.keys }.map { f ->
        Col(f.name, f.label, right = f.type == "money" || f.type == "number") { r: JsonObject -> CellFor(f, r) }
    }
    val actions: (@Composable FlowRowScope.() -> Unit)? = if (def.can.create) {
        {
            // Prefills the parent's link so the new record is created already attached.
            Btn("Add", primary = true, onClick = {
                app.go("$path/new?" + filter.entries.joinToString("&") { "${it.key}=${it.value}" })
            })
        }
    } else null
    val tbl: @Composable () -> Unit = {
        Table(data.rows, cols, onRowClick = { r -> app.go("$path/view/${r.int("id")}") }, emptyText = "None.")
    }
    // Bare mode draws the header and table in a plain column instead of a Card.
    if (bare) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { CardHead(title, actions = actions); tbl() } }
    else { Card(title = title, actions = actions) { tbl() } }
}
