/*
 * Suspend save handler that passes the save request and success message to app.act, then clears
 * the edit state and reloads the data.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesSaveAction(
    private val app: Ctx,
    private val d: DataState,
    private val e: JsonObject,
    private val editState: MutableState<JsonObject?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Close the editor and refresh the list only when the save succeeded
        if (app.act("Rule saved.", ApprovalRulesSaveRequest(app, e))) {
            // On a false result the edit state keeps the unsaved rule.
            editState.value = null
            d.reload()
        }
    }
}
