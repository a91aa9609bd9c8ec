/*
 * Renders the modal's two buttons against shared state: the alloc holder, which is cleared to null
 * to close the modal, and the selected invoice id. Matching posts that id to the receipt's
 * allocate endpoint inside app.act. Only a true result closes the modal and reloads the data.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

// Buttons of the match-payment modal: cancel, or allocate the receipt to the
// chosen invoice and reload on success.
internal class ReceiptsPaymentRow(
    private val app: Ctx,
    private val a: JsonObject,
    private val d: DataState,
    private val alloc: MutableState<JsonObject?>,
    private val vInvoice: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
                // Cancel only clears alloc, so nothing is posted and nothing is reloaded.
                Btn("Cancel") { alloc.value = null }
                Btn("Match payment", "primary") {
                        val ok = app.act("Payment matched.") {
                            // The receipt id comes from the object's id field, and the invoice id
                            // is read when the button is clicked, so the latest pick is sent.
                            app.api.post(
                                "/v1/billing/receipts/${int(a, "id")}/allocate",
                                jo("invoice_id" to vInvoice.intValue),
                            )
                        }
                        // On a false result the modal stays open with its selection kept, and
                        // reload runs only after alloc is cleared.
                        if (ok) { alloc.value = null; d.reload() }
                }
    }
}
