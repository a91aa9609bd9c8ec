/*
 * Empties the credit amount and reason fields and sets the credit flag to true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

suspend fun resetCreditForm(
    amount: MutableState<String>,
    reason: MutableState<String>,
    credit: MutableState<Boolean>
) {
    amount.value = ""; reason.value = ""; credit.value = true
}
