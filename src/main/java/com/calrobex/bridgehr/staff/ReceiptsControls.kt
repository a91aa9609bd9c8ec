/*
 * Draws an "Unmatched only" checkbox and, for finance users, two buttons that preset form fields
 * for entering a receipt. Every value lives in a state holder owned by the caller and is delegated
 * to a local var here. Writes therefore reach any composable that reads the same holders.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.Ctx

@Composable
fun FlowRowScope.ReceiptsControls(
    fin: Boolean,
    app: Ctx,
    unmatchedState: MutableState<Boolean>,
    tenantState: MutableIntState,
    invoiceState: MutableIntState,
    refState: MutableState<String>,
    amountState: MutableState<String>,
    bankState: MutableState<Boolean>,
    accountState: MutableState<String>,
    phoneState: MutableState<String>,
    simState: MutableState<Boolean>,
) {
    // Delegation lets the lambdas below assign plain vars while each write goes to the caller's
    // holder.
    var unmatched by unmatchedState
    var tenant by tenantState
    var invoice by invoiceState
    var ref by refState
    var amount by amountState
    var bank by bankState
    var account by accountState
    var phone by phoneState
    var sim by simState
    Check(unmatched, { unmatched = it }, "Unmatched only")
    // Sets tenant to app.client, invoice to 0 and ref and amount to empty, then turns bank on.
    if (fin) Btn("Record bank payment") { tenant = app.client; invoice = 0; ref = ""; amount = ""; bank = true }
    // Fills a fixed phone number and turns sim on, but leaves tenant, invoice and ref as they
    // were, unlike the bank button.
    if (fin) Btn("Test paybill payment") { amount = ""; account = ""; phone = "0722000111"; sim = true }
}
