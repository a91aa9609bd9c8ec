/*
 * Binds an input to the "password" entry; each edit assigns a new map to values, and an errors
 * entry for "password" marks it invalid.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

@Composable fun PasswordField(values: MutableState<Map<String, Any?>>, errors: MutableState<Map<String, String>>) {
    val v = s(values.value, "password")
    Input(v, { text: String -> values.value = values.value + ("password" to text) }, invalid = errors.value["password"] != null)
}
