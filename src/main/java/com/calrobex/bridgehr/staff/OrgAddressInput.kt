package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/** Address input of the organisation step. */
@Composable
fun OrgAddressInput(f: Form) {
    // Writes the "address" key; the text is only a placeholder.
    FInput(f, "address", "Nairobi, Kenya")
}
