/*
 * Hides the M-Pesa payment dialog by setting its shared visibility flag to false.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

fun closeInvoiceDocModal(stk: MutableState<Boolean>) {
    stk.value = false
}
