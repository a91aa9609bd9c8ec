/*
 * Renders the Cancel and Add payment buttons of the casual payment form. Both get the form's
 * shared state holders, so the add handler reads whatever the inputs hold when it is clicked.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

@Composable
internal fun FlowRowScope.CasualPaymentsActions(app: Ctx, d: DataState, add: MutableState<Boolean>, fFrom: MutableState<String>, fTo: MutableState<String>, fPayee: MutableIntState, fDesc: MutableState<String>, fDays: MutableState<String>, fRate: MutableState<String>, fGross: MutableState<String>) {
    val onCancel = remember { CasualPaymentsCancel(add) }
    Btn("Cancel", onClick = onCancel)
    // This is keyed on app and d only. The field states are captured as holders, so later edits
    // still reach the handler without rebuilding it.
    val onAdd = remember(app, d) { CasualPaymentsAdd(app, d, fFrom, fTo, fPayee, fDesc, fDays, fRate, fGross, add) }
    Btn("Add payment", "primary", onClick = onAdd)
}
