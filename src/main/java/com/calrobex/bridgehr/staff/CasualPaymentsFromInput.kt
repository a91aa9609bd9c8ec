/*
 * Date input whose shown value and every change both go through the shared fFrom state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DateInput

class CasualPaymentsFromInput(val fFrom: MutableState<String>) {

    @Composable
    operator fun invoke() {
        DateInput(fFrom.value, { fFrom.value = it })
    }
}
