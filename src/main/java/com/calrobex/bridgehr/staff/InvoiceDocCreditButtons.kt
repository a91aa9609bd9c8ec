/*
 * Renders the Cancel and Send for approval buttons of an invoice's credit-note form. Both close
 * the form by setting the shared credit flag to false, but Send does so only when app.act reports
 * success for its POST of the amount and reason.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx

@Composable
private fun FlowRowScope.InvoiceDocCreditButtons(
    app: Ctx,
    id: Int,
    credit: MutableState<Boolean>,
    amount: MutableState<String>,
    reason: MutableState<String>
) {
    val cancel = remember { suspend { credit.value = false } }
    Btn("Cancel", onClick = cancel)
    // Keyed on app and id, so the posting lambda is rebuilt when either changes. Amount and reason
    // are read from their states at click time, so the latest typed values are sent.
    val send = remember(app, id) {
        suspend {
            if (app.act("Credit note sent for approval.") {
                    app.api.post(
                        "/v1/billing/invoices/$id/credit",
                        jo(
                            "amount" to jsonNum(jsNumber(amount.value)),
                            "reason" to reason.value
                        )
                    )
                }
            ) {
                credit.value = false
            }
        }
    }
    Btn("Send for approval", variant = "primary", onClick = send)
}
