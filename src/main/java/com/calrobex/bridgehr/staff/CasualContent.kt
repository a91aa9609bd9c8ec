/*
 * Renders a two-tab casual staff view whose active key lives in the shared tab state. Payments
 * render directly, while withholding tax is wrapped in NeedClient.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.NeedClient
import com.calrobex.bridgehr.ui.Tabs

internal class CasualContent(
    private val tab: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val tabs = listOf("payments" to "Payments", "wht" to "Withholding tax (KRA)")
        Tabs(tabs, tab.value, { tab.value = it })
        // A tab value other than these two keys renders nothing below the tabs.
        when (tab.value) {
            "payments" -> CasualPayments()
            "wht" -> NeedClient("withholding tax") { CasualWht() }
        }
    }
}
