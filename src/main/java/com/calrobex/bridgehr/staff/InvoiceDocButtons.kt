/*
 * Lays out the two buttons of the withholding-tax certificate form in a flow row. Cancel closes
 * the form by clearing cert. Save posts the certificate number, PRN and date for invoice id.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState

private val invoiceDocButtons: @Composable FlowRowScope.(app: Ctx, id: Int, d: DataState, cert: MutableState<Boolean>, certNo: MutableState<String>, prn: MutableState<String>, certDate: MutableState<String>) -> Unit =
    { app, id, d, cert, certNo, prn, certDate ->
        Btn("Cancel", onClick = { cert.value = false })
        Btn("Save", "primary", onClick = {
            if (app.act("Certificate recorded.") { app.api.post(
                    "/v1/billing/invoices/$id/wht-certificate",
                    jo("cert_no" to certNo.value, "prn" to prn.value, "cert_date" to certDate.value),
                ) }) {
                // The form closes and the data reloads only when app.act returns true. On a false
                // result, the form stays open with the entered values.
                cert.value = false
                d.reload()
            }
        })
    }
