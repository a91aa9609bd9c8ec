/*
 * Shows an account's "last_login_at" field as Text, formatted through dateTime.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.dateTime
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

internal val AdminLastLoginText: @Composable (JsonObject) -> Unit = { r ->
    Text(text = dateTime(str(r, "last_login_at")))
}
