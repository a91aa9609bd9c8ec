/*
 * Suspend request that PUTs the edited rule to an approval-rules path ending in its id.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

internal class ApprovalRulesSaveRequest(private val app: Ctx, private val e: JsonObject) :
    suspend () -> Unit {
    override suspend fun invoke() {
        // Other keys of the rule are left out of the body, and id travels only in the path.
        app.api.put("/v1/approval-rules/${int(e, "id")}", jo(
            "checker_roles" to strings(e, "checker_roles"),
            "levels" to int(e, "levels"),
            "allow_self" to bool(e, "allow_self"),
        ))
    }
}
