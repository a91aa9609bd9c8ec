package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

/**
 * A suspend lambda that routes to one P9 screen.
 */
class P9OpenAction(
    private val app: Ctx,
    private val id: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The app route, without the "/v1" prefix that API paths use.
        app.go("/payroll/p9/$id")
    }
}

/** The run documents' "P9 tax cards" item: P9 cards exist once the run is final. */
internal suspend fun openRunP9Cards(isFinal: Boolean, app: Ctx, id: Int) =
    if (isFinal) P9OpenAction(app, id)() else app.toast("P9 cards are ready once the payroll is locked.")
