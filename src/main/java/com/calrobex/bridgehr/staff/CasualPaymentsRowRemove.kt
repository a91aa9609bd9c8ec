/*
 * Shows a Remove link for casual payments whose status is in UNPAID_CASUAL, and only when ops is
 * true. A click launches a coroutine that deletes the payment through app.act. It then reloads the
 * shared DataState so the list refreshes.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.LinkBtn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Remove affordance for unpaid casual payments
internal class CasualPaymentsRowRemove(
    private val ops: Boolean,
    private val scope: CoroutineScope,
    private val app: Ctx,
    private val d: DataState,
) {
    @Composable
    operator fun invoke(r: JsonObject) {
        if (ops && str(r, "status") in UNPAID_CASUAL) {
            // Keyed on scope, app, the row and d, so a new row object builds a lambda holding that
            // row's id.
            val remove: () -> Unit = remember(scope, app, r, d) {
                {
                    scope.launch {
                        app.act("Removed.") { app.api.del("/v1/casual/payments/${int(r, "id")}") }
                        // Runs in the same coroutine after act returns, so the reload follows the
                        // delete.
                        d.reload()
                    }
                }
            }
            LinkBtn("Remove", onClick = remove)
        }
    }
}
