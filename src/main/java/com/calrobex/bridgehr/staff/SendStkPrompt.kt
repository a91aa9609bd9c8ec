/*
 * Posts the current phone number to the invoice's stk endpoint, reading the state at call time.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx

suspend fun sendStkPrompt(app: Ctx, id: Int, phoneNo: MutableState<String>) {
    app.api.post("/v1/billing/invoices/$id/stk", jo("phone" to phoneNo.value))
}
