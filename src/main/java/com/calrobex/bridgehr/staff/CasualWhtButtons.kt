/*
 * Renders a Cancel button and a primary Save button in a flow row, and gives each one a handler
 * built from this class's state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

class CasualWhtButtons internal constructor(
    private val app: Ctx,
    private val total: Double,
    private val data: DataState,
    private val fileOpen: MutableState<Boolean>,
    private val period: MutableState<String>,
    private val prn: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        Btn("Cancel", onClick = CasualWhtCloseFile(fileOpen))
        // The Save handler gets the period and prn holders themselves rather than their strings,
        // so it can read whatever they hold when it runs.
        Btn("Save", variant = "primary", onClick = CasualWhtFileSubmit(app, total, data, period, prn, fileOpen))
    }
}
