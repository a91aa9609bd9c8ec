/*
 * Asks the server to accrue this month's leave for the current client, run through app.act with a
 * success message.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import java.time.Instant

// Credit this month's leave to staff.
suspend fun accrueLeave(app: Ctx) {
    app.act("This month's leave added.", {
        // The period is the UTC year and month, the first seven characters of Instant's ISO-8601
        // text.
        app.api.post(
            "/v1/leave/accrue",
            jo(
                "tenant_id" to app.client,
                "period" to Instant.now().toString().take(7),
            ),
        )
    })
}
