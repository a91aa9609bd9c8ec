/*
 * Offers a role picker bound to the "role" entry of the values map, with choices taken from
 * ROLE_NAMES and narrowed by the signed-in user.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.ROLE_NAMES
import com.calrobex.bridgehr.ui.Select

@Composable fun RoleField(values: MutableState<Map<String, Any?>>, me: Me) {
    val v = s(values.value, "role")
    // Non-Bridge users may only assign the client-side roles.
    val roles = ROLE_NAMES.filter { me.isBridge || it.key == "client_admin" || it.key == "supervisor" }.map { it.key to it.value }
    // Select receives key-value pairs, and the chosen string is written under "role".
    Select(v, roles, { role: String -> values.value = values.value + ("role" to role) })
}
