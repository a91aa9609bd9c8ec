/*
 * Shows a dashboard load failure inside a flow row: the error message, vertically centred,
 * followed by a Retry button.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrobex.bridgehr.ui.Btn

@Composable
internal fun FlowRowScope.LoadErrorContent(error: String, retry: () -> Unit) {
  Text(
    "Couldn't load the dashboard: $error",
    Modifier.align(Alignment.CenterVertically),
  )
  // The button's lambda only calls retry, so the reload itself is up to the caller.
  Btn("Retry", "primary") { retry() }
}
