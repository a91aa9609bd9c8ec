/*
 * Supplies the two buttons of the M-Pesa dialog: one clears the visibility flag and the other
 * sends the payment prompt to the entered phone.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx

@Composable
fun FlowRowScope.InvoiceDocModal(app: Ctx, id: Int, stk: MutableState<Boolean>, phoneNo: MutableState<String>) {
    Btn("Close") { closeInvoiceDocModal(stk) }
    Btn("Send payment prompt", variant = "ok") { sendStkPromptWithNotice(app, id, phoneNo) }
}
