package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

// The name is read when the action runs, not when it is created.
internal fun DepartmentsStepAdd(nameState: MutableState<String>, app: Ctx, clientId: Int, d: DataState): suspend () -> Unit =
    suspend {
        // Reading here, inside the suspend block, picks up edits made after the action was built.
        addDepartment(app, clientId, d, nameState, nameState.value)
    }
