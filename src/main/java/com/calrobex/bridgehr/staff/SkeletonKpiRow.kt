/*
 * Calls block with 118 dp once per placeholder: six times when pay is true, otherwise four.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun SkeletonKpiRow(pay: Boolean, block: @Composable (Dp) -> Unit) {
  repeat(if (pay) 6 else 4) { block(118.dp) }
}
