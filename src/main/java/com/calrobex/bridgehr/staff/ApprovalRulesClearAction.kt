/*
 * Suspend action that sets the shared edit state to null, leaving no rule held for editing.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesClearAction(private val editState: MutableState<JsonObject?>) :
    suspend () -> Unit {
    override suspend fun invoke() {
        editState.value = null
    }
}
