/*
 * Renders a single form input bound to the "address" key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

@Composable
fun AddressField(f: Form) { FInput(f, "address") }
