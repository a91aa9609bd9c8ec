/*
 * Prints the given HTML and names the print job after the invoice.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.printHtml
import kotlinx.serialization.json.JsonObject

suspend fun printInvoice(context: Context, html: String, inv: JsonObject) {
    // Uses "Invoice" as the job name when the number read by str is empty.
    printHtml(context, html, str(inv, "number").ifEmpty { "Invoice" })
}
