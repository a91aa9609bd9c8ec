/*
 * Draws an option label, turning it semi-bold and accent-coloured when its string v equals the
 * current value.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun SelectOptionText(v: String, value: String, label: String) {
    val sel = v == value
    Text(label, color = if (sel) Qf.accent else Qf.ink,
        fontWeight = if (sel) FontWeight.SemiBold else null)
}
