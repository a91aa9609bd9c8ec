/*
 * Deletes the invoice draft inside app.act and navigates to /invoices only when act returns true.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

suspend fun deleteInvoiceDraftAction(app: Ctx, id: Int) {
    if (app.act("Draft deleted.") { deleteInvoiceDraft(app, id) }) app.go("/invoices")
}
