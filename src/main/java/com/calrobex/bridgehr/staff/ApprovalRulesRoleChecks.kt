/*
 * Composable drawing one checkbox per ROLE_NAMES entry, ticked when its key is among the given
 * checker roles; each toggle stores an updated rule in the shared edit state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.ROLE_NAMES
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesRoleChecks(
    private val roles: List<String>,
    private val e: JsonObject,
    private val editState: MutableState<JsonObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Roles absent from ROLE_NAMES get no box but survive every toggle, since only the toggled
        // key changes.
        ROLE_NAMES.forEach { (key, label) ->
            val allowed = key in roles
            // Toggling a box adds or removes that role from the checker roles
            Check(allowed, { on: Boolean ->
                editState.value = e.copyWith(
                    "checker_roles" to
                        (if (on) roles + key else roles.filter { it != key }),
                )
            }, label)
        }
    }
}
