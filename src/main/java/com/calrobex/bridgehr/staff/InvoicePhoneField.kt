/*
 * Binds an autofocused phone-keyboard input to the phone number state that the dialog's send
 * button reads.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Input

@Composable
fun InvoicePhoneField(phoneNo: MutableState<String>) =
    Input(phoneNo.value, { phoneNo.value = it }, placeholder = "0712 345 678", keyboard = KeyboardType.Phone, autoFocus = true)
