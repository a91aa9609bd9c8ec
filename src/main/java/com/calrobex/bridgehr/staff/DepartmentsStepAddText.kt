package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the other add helpers, name is fixed when this is built; later edits to nameState do not
 * change it.
 */
internal fun DepartmentsStepAddText(name: String, app: Ctx, clientId: Int, d: DataState, nameState: MutableState<String>): suspend CoroutineScope.() -> Unit =
    { addDepartment(app, clientId, d, nameState, name) }
