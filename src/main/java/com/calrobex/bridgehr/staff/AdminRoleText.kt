/*
 * Shows a record's "role" field as Text, passed through roleName rather than shown raw.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.roleName
import kotlinx.serialization.json.JsonObject

internal val AdminRoleText: @Composable (JsonObject) -> Unit = { r ->
    Text(text = roleName(str(r, "role")))
}
