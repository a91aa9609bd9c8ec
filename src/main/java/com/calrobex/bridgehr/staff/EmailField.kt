/*
 * Binds an email-keyboard input to the "email" entry of the shared values map; each edit stores a
 * new map, and any "email" error marks it invalid.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Input

@Composable fun EmailField(values: MutableState<Map<String, Any?>>, errors: MutableState<Map<String, String>>) {
    val v = s(values.value, "email")
    Input(v, { text: String -> values.value = values.value + ("email" to text) },
        keyboard = KeyboardType.Email, invalid = errors.value["email"] != null)
}
