package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Send the client id and the form's schedule fields to the company setup. */
suspend fun saveSchedule(form: Form, clientId: Int, app: Ctx) = form.wrap {
    // A form with no values yet still sends a body, holding only the client id.
    val v = form.v ?: JsonObject(emptyMap())
    val body = buildMap<String, JsonElement> {
        put("client_id", JsonPrimitive(clientId))
        // Keys absent from the form are left out rather than sent as null.
        for (k in SCHEDULE_KEYS) v[k]?.let { put(k, it) }
    }
    app.api.put("/v1/setup/company", JsonObject(body))
}
