/*
 * Runs the calculate action on run id through doAct, reporting "Recalculated."
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun recalculate(app: Ctx, d: DataState, id: Int) =
    doAct(app, d, id, "calculate", "Recalculated.")
