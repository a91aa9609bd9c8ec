/*
 * Issues the invoice inside app.act, then reloads state whatever act returned, unlike the delete
 * action, which checks the result.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun issueInvoiceAction(app: Ctx, state: DataState, id: Int) {
    app.act("Issued and sent to KRA eTIMS.") { issueInvoice(app, id) }
    state.reload()
}
