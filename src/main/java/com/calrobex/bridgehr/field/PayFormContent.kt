package com.calrobex.bridgehr.field

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.boxed

@Composable
internal fun ColumnScope.PayFormContent(
    api: Api,
    formOpen: MutableState<Boolean>,
    kind: MutableState<String>,
    amount: MutableState<String>,
    installment: MutableState<String>,
    reason: MutableState<String>,
    msg: MutableState<String>,
) {
    // The form starts collapsed behind a tappable prompt. Setting formOpen to true swaps the prompt for
    // the full form on the next recomposition.
    if (!formOpen.value) {
        Text(
            "Request an advance or loan",
            modifier = Modifier.fillMaxWidth().boxed(12.dp)
                .clickable { formOpen.value = true }
                .padding(12.dp),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    } else {
        Select(
            kind.value,
            listOf("advance" to "Salary advance (repaid next payroll)", "loan" to "Staff loan"),
            onChange = { kind.value = it },
        )
        Input(
            amount.value,
            onChange = { amount.value = it },
            label = "Amount (Ksh)",
            keyboard = KeyboardType.Number,
        )
        // The installment field shows only for loans. Switching back to advance hides it but keeps
        // whatever was typed in installment.
        if (kind.value == "loan") {
            Input(
                installment.value,
                onChange = { installment.value = it },
                label = "Monthly repayment (Ksh)",
                keyboard = KeyboardType.Number,
            )
        }
        Input(
            reason.value,
            onChange = { reason.value = it },
            label = "Reason",
        )
        // State objects go straight to submitLoanRequest, not their current values, so it reads the
        // values at click time and can write msg and formOpen back.
        Btn("Send request", variant = "primary", modifier = Modifier.fillMaxWidth()) {
            submitLoanRequest(api, amount, kind, installment, reason, msg, formOpen)
        }
    }
    // The message sits outside the formOpen branch, so it still shows after the form collapses again.
    if (msg.value.isNotEmpty()) Note(msg.value, null)
}
