/*
 * Draws the payroll donut, labelled with the current record's gross figure, and a click on it
 * passes "/payroll" to go.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import kotlinx.serialization.json.JsonObject
import com.calrobex.bridgehr.ui.Empty

internal class DashBodyDonut(
    private val dm: DashModel,
    private val cur: JsonObject?,
    private val phone: Boolean,
    private val go: (String) -> Unit,
) : @Composable (DashBoxTip) -> Unit {
    @Composable
    override fun invoke(bt: DashBoxTip) {
        val d = dm.donut
        // The donut needs both its data and the current record, so if either is null the empty
        // message is shown instead.
        if (d != null && cur != null) {
            Donut(d, num(cur, "gross"), "Gross", bt, phone) { go("/payroll") }
        } else {
            Empty("No approved payroll yet")
        }
    }
}
