/*
 * Draws a searchable single-choice picker: a title row with a close control, a search field that
 * writes straight into the caller-owned state q, and a scrolling list of the options in list. The
 * code does no filtering itself; options only feeds the placeholder count and the multiline
 * switch, while list is what gets shown. Tapping a row reports its id through onPick, and onClose
 * is called only from the close control.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PickerDialogContent(
    options: List<Option>,
    list: List<Option>,
    value: Int,
    onPick: (Int) -> Unit,
    hasAll: Boolean,
    title: String,
    onClose: () -> Unit,
    q: MutableState<String>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            CloseX(onClose)
        }
        // with an "All" entry, the option with id 0 is left out of the count
        Input(q.value, { q.value = it }, placeholder = "Search " + (options.count { it.id != 0 || !hasAll }) + "…", multiline = options.size > 8)
        // The message trims the query only for display, and the LazyColumn below is still composed
        // with zero items.
        if (list.isEmpty())
            Muted("Nothing matches “${q.value.trim()}”.", Modifier.padding(12.dp))
        LazyColumn(Modifier.fillMaxWidth()) {
            // Rows are keyed by id, so ids in list must be unique; Compose rejects duplicate keys.
            itemsIndexed(list, key = { _, o -> o.id }) { _, c ->
                val sel = c.id == value
                // Merging descendants lets accessibility services read the label and check mark as
                // one item.
                Row(
                    Modifier.fillMaxWidth().active(sel) { onPick(c.id) }.pad(14, 12).semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(c.l, Modifier.weight(1f), fontWeight = if (sel) FontWeight.SemiBold else null,
                        color = if (sel) Qf.accent else Qf.ink)
                    // Only the row whose id equals value gets the check mark, alongside the
                    // semi-bold label.
                    if (c.id == value) Text("✓", color = Qf.accent, fontSize = 16.sp)
                }
                HorizontalDivider(color = Color(0xFFE0E2E7))
            }
        }
    }
}
