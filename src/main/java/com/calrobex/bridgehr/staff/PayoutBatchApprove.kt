/*
 * Approves one approval record by posting approve=true to its decide endpoint, keyed by the
 * record's id; an instance is called as a suspend function.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

class PayoutBatchApprove(private val app: Ctx, private val approval: JsonObject) : suspend () -> Unit {
	override suspend operator fun invoke() {
		app.api.post("/v1/approvals/${int(approval, "id")}/decide", jo("approve" to true))
	}
}
