package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

// Credit leave and refresh the page once the run is done.
suspend fun accrueAndReload(app: Ctx, d: DataState) {
    // Reload runs after accrual so the table shows the new balances.
    accrueLeave(app)
    d.reload()
}
