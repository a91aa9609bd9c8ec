package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

import kotlinx.serialization.json.JsonObject

// Sends the company form (or an empty object when it has no values yet) to the setup endpoint.
internal suspend fun saveCompanyStep(f: Form, app: Ctx, clientId: Int) {
    // An empty JsonObject stands in when the form has no values yet, so a save still sends a body.
    f.wrap { app.api.put("/v1/setup/company", companyBody(clientId, f.v ?: JsonObject(emptyMap()))) }
}
