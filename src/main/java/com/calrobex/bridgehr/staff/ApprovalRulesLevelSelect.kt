/*
 * Composable select for the edited rule's levels, writing the picked value back into the shared
 * edit state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Select
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesLevelSelect(
    private val e: JsonObject,
    private val editState: MutableState<JsonObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keys are numeric strings, so picking "2" stores levels 2 via toInt; the current level is
        // shown by its string form.
        Select(
            int(e, "levels").toString(),
            listOf("1" to "One checker", "2" to "Two different checkers"),
            { v: String ->
                editState.value = e.copyWith("levels" to v.toInt())
            },
        )
    }
}
