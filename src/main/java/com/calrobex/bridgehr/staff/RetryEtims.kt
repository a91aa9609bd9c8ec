/*
 * Posts to the etims-retry endpoint of the invoice with this id.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

suspend fun retryEtims(app: Ctx, id: Int) { app.api.post("/v1/billing/invoices/$id/etims-retry") }
