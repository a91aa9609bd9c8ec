/*
 * Shows a small button for one user row that switches its "active" state through toggleUser; the
 * label follows the current flag.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Me
import kotlinx.serialization.json.JsonObject

@Composable fun UserToggleButton(r: JsonObject, me: Me, app: Ctx, d: DataState) {
    // No toggle on the signed-in user's own row.
    if (int(r, "id") == me.id) return
    val active = bool(r, "active")
    // toggleUser gets the pre-click value of active.
    Btn(if (active) "Disable" else "Enable", small = true, onClick = { toggleUser(app, active, d, r) })
}
