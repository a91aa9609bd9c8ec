/*
 * Binds an input to the "name" entry of the shared values map, marking it invalid while errors has
 * a "name" key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

@Composable fun NameField(values: MutableState<Map<String, Any?>>, errors: MutableState<Map<String, String>>) {
    val v = s(values.value, "name")
    Input(v, { text: String -> values.value = values.value + ("name" to text) }, invalid = errors.value["name"] != null)
}
