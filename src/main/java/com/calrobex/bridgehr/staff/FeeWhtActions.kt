/*
 * Adds one button to a flow row that downloads the current client's withholding-tax return lines
 * from the billing API as a file named WHT-on-fees.csv.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download

@Composable
fun FlowRowScope.FeeWhtActions(app: Ctx, context: Context) {
    Btn("Company's iTax WHT lines") {
        // The client query parameter comes from app.client, so the request is scoped to whichever
        // client the app context holds.
        download(app, context, "/v1/billing/wht/return?client=${app.client}", "WHT-on-fees.csv")
    }
}
