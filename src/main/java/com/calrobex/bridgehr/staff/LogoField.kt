/*
 * Binds the form's logo value to a logo input and writes each picked URL back.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class LogoField(
    val form: Form,
) {
    @Composable
    fun Content() {
        LogoInput(form.s("logo")) { url -> form.set("logo" to url) }
    }
}
