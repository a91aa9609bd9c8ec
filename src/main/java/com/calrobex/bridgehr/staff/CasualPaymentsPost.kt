/*
 * Sends a prepared payment body to the casual payments endpoint; CasualPaymentsAdd runs it inside
 * app.act.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

class CasualPaymentsPost(val app: Ctx, val body: JsonObject): suspend () -> Unit {

    override suspend fun invoke() {
        app.api.post("/v1/casual/payments", body)
    }
}
