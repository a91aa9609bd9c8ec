/*
 * Sends a loan request built from form field states to the payroll loan-requests endpoint. On
 * success it sets a confirmation in msg, closes the form and clears the amount, installment and
 * reason fields. On any exception only msg changes, so the form keeps what the user typed.
 */
package com.calrobex.bridgehr.field

import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.jo

suspend fun submitLoanRequest(
    api: Api,
    amount: androidx.compose.runtime.MutableState<String>,
    kind: androidx.compose.runtime.MutableState<String>,
    installment: androidx.compose.runtime.MutableState<String>,
    reason: androidx.compose.runtime.MutableState<String>,
    msg: androidx.compose.runtime.MutableState<String>,
    formOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // Empty or unparseable input becomes 0.0 and is still sent; with amount "5000" and
        // installment "0", 5000.0 is posted for both.
        val amountValue = amount.value.toDoubleOrNull() ?: 0.0
        val installmentValue = installment.value.toDoubleOrNull()
        // A missing or non-positive installment falls back to the full amount.
        api.post("/v1/payroll/loan-requests", jo(
            "kind" to kind.value, "amount" to amountValue, "installment" to (installmentValue?.takeIf { it > 0 } ?: amountValue),
            "reason" to reason.value))
        // kind is not reset, so the last chosen kind stays selected.
        msg.value = "Request sent to payroll for approval."; formOpen.value = false; amount.value = ""; installment.value = ""; reason.value = ""
    } catch (e: Exception) { msg.value = errorText(e) }
}
