package com.calrobex.bridgehr.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * A column definition for a table. [num] and [numeric] are other names for [right], [cell] and
 * [content] for [render].
 */
class Col(
    val key: String,
    val label: String,
    right: Boolean = false,
    val maxWidth: Dp = 300.dp,
    val minWidth: Dp = 0.dp,
    /** Optional custom cell renderer. */
    render: (@Composable (JsonObject) -> Unit)? = null,
    num: Boolean = false,
    numeric: Boolean = false,
    cell: (@Composable (JsonObject) -> Unit)? = null,
    content: (@Composable (JsonObject) -> Unit)? = null,
) {
    val right: Boolean = right || num || numeric
    val render: (@Composable (JsonObject) -> Unit)? = render ?: cell ?: content
}
