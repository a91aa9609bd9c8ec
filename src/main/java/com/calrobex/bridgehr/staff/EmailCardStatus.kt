/*
 * Shows an ok-toned "Sending" pill when smtp is true. Otherwise it shows a warn-toned "Simulated"
 * pill.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Pill

private class EmailCardStatus(private val smtp: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (smtp) {
            Pill(tone = "ok", text = "Sending")
        } else {
            Pill(tone = "warn", text = "Simulated")
        }
    }
}
