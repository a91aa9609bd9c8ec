/*
 * Hands a form and the phone key to FInput with a phone keyboard; phoneInput builds and invokes
 * the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

class PhoneField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "phone", keyboard = KeyboardType.Phone)
    }
}
@Composable fun phoneInput(form: Form) = PhoneField(form)()
