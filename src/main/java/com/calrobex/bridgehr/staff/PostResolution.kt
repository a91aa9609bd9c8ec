/*
 * Sends the current text of why as the resolution for the variance whose id is in f.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

internal suspend fun postResolution(app: Ctx, f: JsonObject, why: MutableState<String>) {
  // The result is not returned, so acceptResolve wraps this call in app.act to learn whether it
  // succeeded.
  app.api.post("/v1/payroll/variances/${int(f, "id")}/resolve", jo("resolution" to why.value))
}
