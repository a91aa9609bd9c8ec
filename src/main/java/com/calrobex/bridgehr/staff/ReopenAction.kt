/*
 * Runs the reopen action on run id through doAct with its reopened message.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

suspend fun reopenAction(app: Ctx, d: DataState, id: Int) =
    doAct(app, d, id, "reopen", "Run reopened.")
