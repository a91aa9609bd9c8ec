package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

/** Saves [f]'s fields as the organisation, then reloads the current user. */
suspend fun saveOrgStep(app: Ctx, f: Form) {
    f.wrap {
        // A form without values sends an empty object.
        app.api.put("/v1/org", f.v ?: JsonObject(emptyMap()))
        // Reloading after the put lets the current user reflect the saved organisation.
        app.refreshMe()
    }
}
