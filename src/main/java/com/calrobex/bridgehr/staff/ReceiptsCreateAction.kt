/*
 * Posts the given JSON body to the receipts endpoint through the context's API client when
 * invoked.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

internal class ReceiptsCreateAction(
    private val app: Ctx,
    private val body: JsonObject,
) {
    suspend operator fun invoke() {
        app.api.post("/v1/billing/receipts", body)
    }
}
