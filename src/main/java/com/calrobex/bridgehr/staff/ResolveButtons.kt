/*
 * Shows Cancel and Accept buttons that share the resolve and why state with the caller. Cancel
 * only clears resolve. Accept posts why and clears both on success.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

/** Footer buttons of the resolve modal */
@Composable
internal fun FlowRowScope.ResolveButtons(
  app: Ctx,
  f: JsonObject,
  d: DataState,
  resolve: MutableState<JsonObject?>,
  why: MutableState<String>,
) {
  Btn("Cancel", onClick = { cancelResolve(resolve) })
  // If the post fails, resolve and why are left untouched, so the modal stays open with the text
  // kept.
  Btn("Accept", variant = "primary", onClick = { acceptResolve(app, d, f, why, resolve) })
}
