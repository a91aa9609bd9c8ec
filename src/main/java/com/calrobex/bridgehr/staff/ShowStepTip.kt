/*
 * Shows the given tooltip, suspending the caller during display.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.TooltipState

suspend fun showStepTip(tip: TooltipState) {
    tip.show()
}
