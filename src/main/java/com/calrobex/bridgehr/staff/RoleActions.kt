/*
 * Adds Discard and Save buttons to a flow row for editing role permissions. Both buttons are
 * enabled only while dirty is true. Discard resets the selected permissions from data for the
 * current role. Save hands the same state holders to save.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.roleName
import kotlinx.serialization.json.JsonObject

@Composable
internal fun androidx.compose.foundation.layout.FlowRowScope.RoleActions(
    data: JsonObject,
    r: JsonObject?,
    app: Ctx,
    d: DataState,
    dirty: MutableState<Boolean>,
    role: MutableState<String>,
    sel: MutableState<Set<String>>,
) {
    // Restores the selection from data for role.value, then clears dirty, which disables both
    // buttons again.
    Btn("Discard", enabled = dirty.value, onClick = {
        sel.value = grantsOf(data, role.value)
        dirty.value = false
    })
    // If r is null, the label becomes "Save  permissions", with the role name left out.
    Btn(
        "Save ${r?.let { roleName(str(it, "code")) } ?: ""} permissions",
        variant = "primary",
        enabled = dirty.value,
        onClick = { save(app, d, role, sel, dirty) },
    )
}
