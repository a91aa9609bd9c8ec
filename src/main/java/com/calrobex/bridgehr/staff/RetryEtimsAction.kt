/*
 * Retries the eTIMS submission inside app.act, then reloads state whatever act returned.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun retryEtimsAction(app: Ctx, state: DataState, id: Int) {
    app.act("Sent to KRA.") { retryEtims(app, id) }
    state.reload()
}
