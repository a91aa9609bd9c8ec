/*
 * Draws a Certificate button in a row whose wht value is above zero; pressing it runs a
 * CasualWhtCertOpen built from that row and the period state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

// Renders the per-row certificate button (only when wht > 0).
internal class CasualWhtCertCell(
    private val app: Ctx,
    private val period: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(r: JsonObject) {
        // The test is strictly greater, so a wht of zero hides the button.
        if (num(r, "wht") > 0) {
            Btn(
                "Certificate", null, true, false, null, null,
                CasualWhtCertOpen(app, r, period)
            )
        }
    }
}
