/*
 * Adds a department using whatever name nameState holds when the call runs.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.DepartmentsStepAddWithScope(
    nameState: MutableState<String>, app: Ctx, clientId: Int, d: DataState
) {
    // The value is read here, so edits made before the call are included.
    addDepartment(app, clientId, d, nameState, nameState.value)
}
