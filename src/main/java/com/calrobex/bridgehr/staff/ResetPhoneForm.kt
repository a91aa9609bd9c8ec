/*
 * Empties the phone number field and sets the stk flag to true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

suspend fun resetPhoneForm(
    phoneNo: MutableState<String>,
    stk: MutableState<Boolean>
) {
    phoneNo.value = ""; stk.value = true
}
