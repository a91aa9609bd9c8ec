/*
 * Pays the selected payments through a reported action and opens the returned payout batch only on
 * success.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx

internal class PayAndOpenBatch(
    private val app: Ctx,
    private val sel: MutableState<List<Int>>,
) {
    suspend operator fun invoke() {
        // Stays 0 if the action fails, but navigation is then skipped.
        var batchId = 0
        val ok = app.act("M-Pesa payout prepared. Finance must release it.") {
            batchId = PaySelected(app, sel)()
        }
        if (ok) app.go("/payouts/view/$batchId")
    }
}
