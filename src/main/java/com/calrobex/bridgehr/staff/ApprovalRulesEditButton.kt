/*
 * Composable drawn per rule that offers a small Edit button loading that rule into the shared edit
 * state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesEditButton(
    private val editable: Boolean,
    private val editState: MutableState<JsonObject?>,
) : @Composable (JsonObject) -> Unit {
    @Composable
    override fun invoke(r: JsonObject) {
        // When editable is false, nothing is emitted for the row.
        if (editable) {
            Btn("Edit", small = true, onClick = ApprovalRulesEditAction(r, editState))
        }
    }
}
