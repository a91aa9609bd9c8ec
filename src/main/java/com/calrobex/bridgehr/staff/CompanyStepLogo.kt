/*
 * Composable step that shows the form's "logo" string in LogoInput and stores each reported value
 * back under "logo".
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

private class CompanyStepLogo(private val f: Form) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        LogoInput(f.s("logo")) { f.set("logo" to it) }
    }
}
