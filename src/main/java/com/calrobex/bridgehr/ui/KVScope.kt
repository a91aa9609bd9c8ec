/*
 * Collects label and content pairs in call order; row adds content the caller builds, while text
 * builds a Compose text cell from a string.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** DSL for label/value rows: `row("Label") { ... }` or `text("Label", "v", mono = true)`. */
class KVScope {
    internal val rows: MutableList<Pair<String, @Composable () -> Unit>> = mutableListOf()
    fun row(label: String, value: @Composable () -> Unit) { rows += label to value }
    fun text(label: String, value: String?, mono: Boolean = false, bold: Boolean = false) {
        rows += label to {
            // Null and empty strings both show as a dash, so no cell is left blank.
            val v = value.orEmpty().ifEmpty { "—" }
            if (mono) MonoText(v) else androidx.compose.material3.Text(v, fontSize = 13.5.sp,
                fontWeight = if (bold) androidx.compose.ui.text.font.FontWeight.SemiBold else null)
        }
    }
}
