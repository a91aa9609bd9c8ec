/*
 * Lays out the action buttons for one invoice. Each button appears only when the invoice's status
 * fields and the viewer's role allow it. Server actions run through app.act with a notice and then
 * reload the DataState. Dialog buttons instead clear their form fields and set a MutableState flag
 * held by the caller, so each dialog opens empty.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

@Composable
fun FlowRowScope.InvoiceDocActions(
    app: Ctx, inv: JsonObject, fin: Boolean, id: Int, d: DataState,
    open: Boolean, context: Context, html: String,
    phoneNo: MutableState<String>, stk: MutableState<Boolean>,
    amount: MutableState<String>, reason: MutableState<String>,
    credit: MutableState<Boolean>, certNo: MutableState<String>,
    prn: MutableState<String>, certDate: MutableState<String>,
    cert: MutableState<Boolean>
) {
    Btn("All invoices") { app.go("/invoices") }
    if (str(inv, "status") == "draft" && fin) {
        Btn("Delete draft", variant = "danger") {
            // The invoice list opens only when app.act returns true; otherwise the page stays as
            // it is.
            if (app.act("Draft deleted.") { app.api.delete("/v1/billing/invoices/$id") }) app.go("/invoices")
        }
        Btn("Issue & send to KRA", variant = "primary") {
            // reload comes after the post inside the same block, so a post that throws leaves the
            // data unreloaded.
            app.act("Invoice issued.") { app.api.post("/v1/billing/invoices/$id/issue", JsonObject(emptyMap())); d.reload() }
        }
    }
    // Issued invoices not yet accepted by KRA can be resent.
    if (str(inv, "status") != "draft" && str(inv, "etims_status") != "accepted" && fin) {
        Btn("Resend to KRA") {
            app.act("Fiscalisation job queued.") { app.api.post("/v1/billing/invoices/$id/resend-kra", JsonObject(emptyMap())); d.reload() }
        }
    }
    // The phone number is cleared before the flag is set, so the dialog never shows a number left
    // from a previous prompt.
    if (open) Btn("Pay with M-Pesa", variant = "ok") { phoneNo.value = ""; stk.value = true }
    if (open && fin) {
        Btn("Credit note") { amount.value = ""; reason.value = ""; credit.value = true }
    }
    // Shown while the withholding certificate is still awaited and the
    // viewer is finance or the client admin.
    val wht = num(inv, "wht"); val whtStatus = str(inv, "wht_status")
    // Example: wht 1200 with wht_status awaiting shows this button to a client_admin, while wht 0
    // hides it for every viewer.
    if (wht > 0 && whtStatus == "awaiting" && (fin || app.me.role == "client_admin")) {
        Btn("Record WHT certificate") {
            certNo.value = ""; prn.value = ""; certDate.value = ""; cert.value = true
        }
    }
    Btn("Print / save PDF") { printInvoice(context, html, inv) }
}
