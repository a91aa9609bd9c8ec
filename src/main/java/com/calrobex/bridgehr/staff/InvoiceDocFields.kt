/*
 * Renders the form fields for recording a withholding certificate: its iTax number, a PRN and a
 * date.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input

@Composable
fun InvoiceDocFields(certNo: MutableState<String>, prn: MutableState<String>,
                     certDate: MutableState<String>) {
    // Each input writes straight back into a MutableState passed in by the caller, so the caller
    // owns the values and sees every edit; only this field uses monospace text.
    Field("Certificate number (iTax)") { Input(certNo.value, {certNo.value = it}, mono = true) }
    Field("PRN") { Input(prn.value, {prn.value = it}) }
    Field("Certificate date") { DateInput(certDate.value, {certDate.value = it}) }
}
