/*
 * Binds the form's "logo" value to LogoInput, which writes a picked URL back.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CompanyLogoSlot(private val f: Form) {
    @Composable
    operator fun invoke() {
        val logoUrl = f.s("logo")
        // remember(f) reuses one callback per form across recompositions.
        val onPick = remember(f) { { url: String -> f.set("logo" to url) } }
        LogoInput(logoUrl, onPick)
    }
}
@Composable fun companyProfileLogo(f: Form) = CompanyLogoSlot(f)()
