/*
 * Draws one option of a list as a full-width clickable row, built from the option list, the id of
 * the chosen option, a pick callback and a flag for whether the list has an "all" entry. The
 * caller invokes an instance with a lazy-list item scope and an index for each row. That option's
 * label, optional sub text and a "current" tag are laid out inside the row. Tapping the row passes
 * the option to the callback.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One selectable row of the picker dialog's list; the currently chosen option is highlighted. */
private class PickerItemContent(
    private val items: List<Option>,
    private val value: Int,
    private val onPick: (Option) -> Unit,
    private val hasAll: Boolean,
) {

    /**
     * Operator invoke lets an instance be called like a function, so one object can render any
     * index of the same list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val o = items[index]
        // Matching is by id alone, so options that share the chosen id are all highlighted.
        val isCurrent = o.id == value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(if (isCurrent) Qf.accentSoft else Color.Transparent)
                .clickable { onPick(o) }
                .padding(horizontal = 10.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f makes the column take the leftover width, which pushes the "current" tag
            // to the row's right end.
            Column(Modifier.weight(1f)) {
                Text(
                    o.label,
                    color = if (isCurrent) Qf.accent else Qf.ink,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else null,
                    // id 0 is the "all" entry when the picker offers one
                    fontStyle = if (o.id == 0 && hasAll) FontStyle.Italic else null,
                )
                // An empty sub string adds no second line.
                if (o.sub.isNotEmpty()) {
                    Small(o.sub)
                }
            }
            if (isCurrent) Small("current")
        }
    }
}
