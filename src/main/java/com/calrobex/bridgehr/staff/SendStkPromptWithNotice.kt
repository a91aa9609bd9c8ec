/*
 * Runs sendStkPrompt through app.act with a notice telling the payer to enter the M-Pesa PIN.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx

suspend fun sendStkPromptWithNotice(app: Ctx, id: Int, phoneNo: MutableState<String>) =
    app.act("Payment prompt sent. Enter the M-Pesa PIN on the phone.") { sendStkPrompt(app, id, phoneNo) }
