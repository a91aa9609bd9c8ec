/*
 * Renders the company address input, binding the form's "address" key to an FInput.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/** The company address input. */
class CompanyAddressSlot(private val f: Form) {
    @Composable
    operator fun invoke() {
        FInput(f, "address")
    }
}
@Composable fun companyProfileAddress(f: Form) = CompanyAddressSlot(f)()
