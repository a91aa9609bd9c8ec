/*
 * Renders the C2B test modal's Cancel and send buttons into a caller's FlowRow, acting only on
 * state the caller owns. Sending reads the amount, account and phone holders at click time and
 * posts a simulated paybill payment. Only a true result from app.act clears sim and reloads d.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

/** C2B test buttons rendered in the modal's button FlowRow. */
internal class ReceiptsButtons(
    private val app: Ctx,
    private val d: DataState,
    private val sim: MutableState<Boolean>,
    private val vAmount: MutableState<String>,
    private val vAccount: MutableState<String>,
    private val vPhone: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) = with(scope) {
        Btn("Cancel",  onClick = { sim.value = false })
        Btn("Send test payment", "primary", onClick = {
            val b = jo(
                "amount" to jsonNum(jsNumber(vAmount.value)),
                "account_ref" to vAccount.value,
                "phone" to vPhone.value,
                "name" to "TEST PAYER",
            )
            val ok = app.act("Paybill payment received.") {
                // On a false result nothing more happens, so the modal stays open and the typed
                // values remain.
                app.api.post("/v1/mpesa/simulate/c2b", b)
            }
            if (ok) { sim.value = false; d.reload() }
        })
    }
}
