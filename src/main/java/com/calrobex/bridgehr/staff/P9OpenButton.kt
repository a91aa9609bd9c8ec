/*
 * Soft Open Btn that routes to the run's P9 cards, enabled only while isFinal is true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx

class P9OpenButton(
    private val app: Ctx,
    private val id: Int,
    private val isFinal: Boolean,
) {
    @Composable
    operator fun invoke() {
        Btn(
            "Open",
            soft = true,
            enabled = isFinal,
            onAsync = remember(app, id) { P9OpenAction(app, id) },
        )
    }
}
