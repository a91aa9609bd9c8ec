/*
 * Approves the selected casual payments through a reported action, then always clears the
 * selection and reloads data.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

internal class ApproveAndReload(
    private val app: Ctx,
    private val d: DataState,
    private val sel: MutableState<List<Int>>,
) {
    suspend operator fun invoke() {
        app.act("Approved.") { ApproveSelected(app, sel)() }
        // Runs whether or not approval succeeded, because act's result is ignored.
        sel.value = emptyList()
        d.reload()
    }
}
