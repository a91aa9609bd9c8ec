/*
 * Suspend action that places one rule object into the shared edit state, replacing whatever was
 * held there.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesEditAction(
    private val r: JsonObject,
    private val editState: MutableState<JsonObject?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        editState.value = r
    }
}
