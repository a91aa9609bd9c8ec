/*
 * Text input bound to the payment description state; every edit writes straight back into fDesc.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

class CasualPaymentsDescInput(val fDesc: MutableState<String>) {

    @Composable
    operator fun invoke() {
        Input(fDesc.value, { fDesc.value = it }, placeholder="e.g. Relief guard, night shifts")
    }
}
