/*
 * Posts the resolution for flag f through app.act, and only on success closes the modal, clears
 * why and reloads d.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

internal suspend fun acceptResolve(app: Ctx, d: DataState, f: JsonObject, why: MutableState<String>,
                          resolve: MutableState<JsonObject?>) {
  val ok = app.act("Flag accepted.") { postResolution(app, f, why) }
  if (ok) {
    // A failed post skips this, so the typed reason stays for a retry.
    resolve.value = null; why.value = ""
    d.reload()
  }
}
