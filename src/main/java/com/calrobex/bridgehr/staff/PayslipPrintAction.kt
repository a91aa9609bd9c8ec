/*
 * Suspend action that prints payslip HTML through printHtml, titled from data's name field and the
 * period.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.printHtml
import kotlinx.serialization.json.JsonObject

class PayslipPrintAction(
    private val context: Context,
    private val html: String,
    private val data: JsonObject,
    private val period: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // For name "Ann" and period "Mar", the title is "Payslip Ann Mar".
        printHtml(context, html, "Payslip ${data.str("name")} $period")
    }
}
