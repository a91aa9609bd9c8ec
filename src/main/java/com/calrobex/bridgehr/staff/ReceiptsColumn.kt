/*
 * Renders the C2B test form inside a caller's Column: a banner, then account and amount inputs in
 * a form grid. Each input writes every edit straight back into its MutableState, so the holders
 * always carry the latest text for whoever submits it.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Input

/** C2B test form: account (invoice number) and amount. */
internal class ReceiptsColumn(
    private val vAccount: MutableState<String>,
    private val vAmount: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        Banner("Simulation mode only. In live mode, pay into the real paybill with the invoice number as the account.")
        FormGrid {
            Field("Account (invoice number)") {
                Input(vAccount.value, { vAccount.value = it }, placeholder = "INV-26-1008")
            }
            Field("Amount") {
                // Decimal only chooses the soft keyboard; the amount is still held as raw text.
                Input(vAmount.value, { vAmount.value = it }, keyboard = KeyboardType.Decimal)
            }
        }
    }
}
