/*
 * Posts to the issue endpoint of the invoice with this id.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

suspend fun issueInvoice(app: Ctx, id: Int) { app.api.post("/v1/billing/invoices/$id/issue") }
