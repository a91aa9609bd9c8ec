/*
 * Asks the billing API to delete the invoice with this id.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

suspend fun deleteInvoiceDraft(app: Ctx, id: Int) { app.api.del("/v1/billing/invoices/$id") }
