/*
 * Posts the currently selected payment ids to the approve endpoint under an ids field and discards
 * the response.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx

internal class ApproveSelected(
    private val app: Ctx,
    private val sel: MutableState<List<Int>>,
) {
    suspend operator fun invoke() {
        app.api.post("/v1/casual/payments/approve", jo("ids" to sel.value))
    }
}
