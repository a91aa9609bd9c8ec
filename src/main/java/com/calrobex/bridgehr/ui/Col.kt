package com.calrobex.bridgehr.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * A column definition for a table.
 */
class Col(
    val key: String,
    val label: String,
    val right: Boolean = false,
    val maxWidth: Dp = 300.dp,
    val minWidth: Dp = 0.dp,
    /** Optional custom cell renderer. */
    val render: (@Composable (JsonObject) -> Unit)? = null,
)
