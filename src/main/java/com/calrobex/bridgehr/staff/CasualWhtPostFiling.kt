package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

// Posts the assembled filing body to /v1/stat/filings.
internal class CasualWhtPostFiling(
    private val app: Ctx,
    private val body: JsonObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Success or failure reporting is left to the caller wrapping this in app.act.
        app.api.post("/v1/stat/filings", body)
    }
}
