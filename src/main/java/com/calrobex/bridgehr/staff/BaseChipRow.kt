/*
 * Returns, rather than renders, content that shows an entry's "label" in SemiBold followed by its
 * "code" in a Chip. The returned lambda has a FlowRowScope receiver, so it can only run inside a
 * FlowRow.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

private fun BaseChipRow(p: JsonObject): @Composable FlowRowScope.() -> Unit = {
    Text(str(p, "label"), fontWeight = FontWeight.SemiBold)
    Chip(str(p, "code"))
}
