/*
 * Renders a soft Open Btn whose onAsync routes to the run's payslips through PayslipOpenAction.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx

class PayslipOpenButton(
    private val app: Ctx,
    private val id: Int,
) {
    @Composable
    operator fun invoke() {
        Btn(
            "Open",
            soft = true,
            onAsync = remember(app, id) { PayslipOpenAction(app, id) },
        )
    }
}
