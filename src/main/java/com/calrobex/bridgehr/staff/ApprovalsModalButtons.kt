/*
 * Gives the two buttons of the reject dialog. Cancel sets the shared reject state to null. Reject
 * calls approvalsDecide with the row a, false and the reason text.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

private class ApprovalsModalButtons(
    private val app: Ctx,
    private val d: DataState,
    private val a: JsonObject,
    private val reject: MutableState<JsonObject?>,
    private val reason: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        Btn("Cancel", onClick = { reject.value = null })
        // reason.value is read when the button is clicked, so whatever was typed last is sent. The
        // reject and reason states go along as well.
        Btn("Reject", variant = "danger", onClick = {
            approvalsDecide(
                app,
                d,
                reject,
                reason,
                a,
                false,
                reason.value
            )
        })
    }
}
