/*
 * Renders the body of the casual-payment modal: a payee picker, a work description, and a grid of
 * period and amount inputs. Each input is bound to a state holder owned by the caller, so edits
 * write straight back and survive recomposition. The helper classes are rebuilt and invoked in
 * place on each composition and hold no state of their own.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Small

/** Body of the modal for recording a casual / consultancy payment. */
private class CasualPaymentsForm(
    private val tenant: Int,
    private val fPayee: MutableIntState,
    private val fDesc: MutableState<String>,
    private val fFrom: MutableState<String>,
    private val fTo: MutableState<String>,
    private val fDays: MutableState<String>,
    private val fRate: MutableState<String>,
    private val fGross: MutableState<String>,
) {
    @Composable
    operator fun invoke(modalScope: ColumnScope) {
        // The selector gets the tenant id along with an Int payee state, while every other field
        // holds a string.
        Field(
            label = "Payee",
            content = { CasualPaymentsPayeeSelect(tenant, fPayee)() }
        )
        Field(
            label = "Work done",
            content = { CasualPaymentsDescInput(fDesc)() }
        )
        FormGrid(
            content = { CasualPaymentsGrid(fFrom, fTo, fDays, fRate, fGross)() }
        )
        // This is static text only, since the form computes no tax, so editing the rates or the
        // threshold here changes only the wording shown.
        Small(
            t = "Withholding tax is worked out automatically: 5% (resident) or 20% (non-resident) on the month's total fees once they reach Ksh 24,000, including any catch-up on earlier payments that month."
        )
    }
}

/** Period and amount fields of the casual payment form. */
private class CasualPaymentsGrid(
    private val fFrom: MutableState<String>,
    private val fTo: MutableState<String>,
    private val fDays: MutableState<String>,
    private val fRate: MutableState<String>,
    private val fGross: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field(label = "From") {
            // Each input stores the string exactly as typed, with no parsing or range check here.
            DateInput(fFrom.value, { fFrom.value = it })
        }
        Field(label = "To") {
            DateInput(fTo.value, { fTo.value = it })
        }
        Field(label = "Days") {
            Input(fDays.value, { fDays.value = it }, keyboard = KeyboardType.Decimal)
        }
        Field(label = "Daily rate") {
            Input(fRate.value, { fRate.value = it }, keyboard = KeyboardType.Decimal)
        }
        // A fixed fee is offered as an alternative to days times rate, for example 10,000 instead
        // of 5 days at 2,000. All three fields stay in state, and the form does not choose between
        // them.
        Field(label = "Or total fee", hint = "For consultants paid a fixed fee") {
            Input(fGross.value, { fGross.value = it }, keyboard = KeyboardType.Decimal)
        }
    }
}
