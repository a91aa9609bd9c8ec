/*
 * Adds the two actions of the add-user form to a flow row: Cancel and Add user.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

@Composable
fun FlowRowScope.UsersActions(
    app: Ctx,
    d: DataState,
    add: MutableState<Boolean>,
    values: MutableState<Map<String, Any?>>,
    errors: MutableState<Map<String, String>>,
) {
    // Cancel only sets add to false and leaves values and errors untouched.
    Btn("Cancel", onClick = { add.value = false })
    Btn("Add user", "primary", onClick = { save(app, d, values, add, errors) })
}
