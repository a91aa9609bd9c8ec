/*
 * Records a WHT filing for the period. It builds a JSON body and passes a CasualWhtPostFiling to
 * app.act, which decides success.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

// Builds the WHT filing body and posts it; on success resets the mark-filed flag and reloads.
internal class CasualWhtFileSubmit(
    private val app: Ctx,
    private val total: Double,
    private val dataState: DataState,
    private val period: androidx.compose.runtime.MutableState<String>,
    private val prn: androidx.compose.runtime.MutableState<String>,
    private val fileOpen: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The total is fixed when this object is built. The period and reference are read from
        // their states when the action runs.
        val body = jo(
            "tenant_id" to app.client,
            "period" to period.value,
            "kind" to "WHT",
            "amount" to jsonNum(total),
            "reference" to prn.value,
        )
        // Only a true result closes fileOpen and reloads the data; otherwise both stay as they
        // are.
        if (app.act("WHT return recorded.", CasualWhtPostFiling(app, body))) {
            fileOpen.value = false
            dataState.reload()
        }
    }
}
