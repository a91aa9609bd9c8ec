/*
 * Posts the current client as tenant_id with the selected ids to the pay endpoint, then returns
 * the response object's batch_id integer.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.ui.Ctx

internal class PaySelected(
    private val app: Ctx,
    private val sel: MutableState<List<Int>>,
) {
    suspend operator fun invoke(): Int {
        return app.api.post("/v1/casual/payments/pay", jo("tenant_id" to app.client, "ids" to sel.value)).o().int("batch_id")
    }
}
