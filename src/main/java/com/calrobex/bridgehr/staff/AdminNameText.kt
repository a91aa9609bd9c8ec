/*
 * Shows a record's "name" field as SemiBold Text, so it stands out from the plain Text used for
 * role and dates.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

internal val AdminNameText: @Composable (JsonObject) -> Unit = { r ->
    Text(
        text = str(r, "name"),
        fontWeight = FontWeight.SemiBold,
    )
}
