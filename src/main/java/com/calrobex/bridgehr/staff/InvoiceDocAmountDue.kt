/*
 * Renders the amount-due block of an invoice. It builds one sentence as an annotated string, with
 * the balance in bold, an optional withholding-tax note, and the paybill and account number. It
 * then shows a phone-number field bound to state owned by the caller, and adds a banner once the
 * status is paid.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Field
import kotlinx.serialization.json.JsonObject

private val invoiceDocAmountDue: @Composable ColumnScope.(inv: JsonObject, sel: JsonObject, phoneNo: MutableState<String>) -> Unit =
    { inv, sel, phoneNo ->
        Text(buildAnnotatedString {
            append("Amount due: ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append("Ksh ${ksh(inv["balance"], 2)}")
            }
            // The WHT note is added only when wht is above zero, so a zero or negative value
            // leaves the sentence without it.
            if (num(inv, "wht") > 0) {
                append(" (after ${jsNum(num(inv, "wht_rate"))}% WHT on the fee)")
            }
            // The paybill is read from sel and the account from inv, so the caller must pass both
            // objects.
            append(". The phone gets an M-Pesa prompt for paybill ${str(sel, "paybill")}, account ${str(inv, "number")}.")
        })
        Field("M-Pesa number", content = { InvoicePhoneField(phoneNo) })
        if (str(inv, "status") == "paid")
            Banner("Payment received. This invoice is paid.", "ok")
    }
