/*
 * Renders the given form's "name" field through FInput, passing "Example Ltd".
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

@Composable
fun NewClientNameField(f: Form) {
    FInput(f, "name", "Example Ltd")
}
