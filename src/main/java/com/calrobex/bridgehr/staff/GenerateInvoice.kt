/*
 * Posts a request to the invoice-generation endpoint for the tenant and period read from r, and
 * returns o's JsonObject from the response.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx

import kotlinx.serialization.json.JsonObject

suspend fun generateInvoice(app: Ctx, r: JsonObject): JsonObject =
    o(
        app.api.post(
            "/v1/billing/invoices/generate",
            jo("tenant_id" to int(r, "tenant_id"), "period" to str(r, "period")),
        )
    )
