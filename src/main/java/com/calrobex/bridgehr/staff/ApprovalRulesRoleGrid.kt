/*
 * Composable placing the ApprovalRulesRoleChecks boxes in a two-column Grid, forwarding roles,
 * rule and edit state unchanged.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.Grid
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesRoleGrid(
    private val roles: List<String>,
    private val e: JsonObject,
    private val editState: MutableState<JsonObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Every role box shares these spacing settings, as the whole checks composable is the
        // grid's content.
        Grid(
            columns = 2,
            min = 110.dp,
            gap = 6.dp,
            stretch = false,
            content = ApprovalRulesRoleChecks(roles, e, editState),
        )
    }
}
