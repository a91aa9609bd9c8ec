/*
 * Shows the selected option's label in a box, and tapping the box opens a full-width dialog that
 * filters the options as the user types. The query is remembered inside the dialog, so it starts
 * empty each time the dialog opens.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding

/** Searchable picker over [options]; id 0 is the [emptyLabel] entry. */
@Composable
fun SearchSelect(selected: Int, options: List<Option>, onSelect: (Int) -> Unit, placeholder: String, emptyLabel: String, label: String) {
    var open by remember { mutableStateOf(false) }
    // The empty entry goes first, so it heads the list and a query can match it like any other
    // option.
    val all = remember(options, emptyLabel) { listOf(Option(0, emptyLabel)) + options }
    // The label is looked up in options only, not in all, so id 0 shows the placeholder unless an
    // option also has id 0.
    PickBox(options.firstOrNull { it.id == selected }?.label, placeholder, true, false) { open = true }
    if (open) Dialog({ open = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        val q = remember { mutableStateOf("") }
        val t = q.value.trim()
        Surface(Modifier.padding(16.dp).fillMaxWidth(), RoundedCornerShape(12.dp), Qf.surface) {
            // The query is trimmed, then matched against label or sub ignoring case; a blank query
            // keeps every entry. Choosing an entry closes the dialog before onSelect runs.
            PickerDialogContent(all, all.filter { t.isEmpty() || it.label.contains(t, true) || it.sub.contains(t, true) },
                selected, { open = false; onSelect(it) }, true, label, { open = false }, q)
        }
    }
}
